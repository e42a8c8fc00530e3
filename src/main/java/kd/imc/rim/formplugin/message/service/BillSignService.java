/*
 * Handles an invoice sign-status request. doBusiness serializes the incoming object to JSON, logs
 * it and runs validate. A non-null ApiResult from validate is returned as the failure. Otherwise
 * the parsed JSON goes to InvoiceSignService.updateSignStatus, and that result's errcode,
 * description and data are copied into a new ApiResult. The class holds only constant patterns and
 * the allowed file-type set, so calls share no mutable state.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.sign.InvoiceSignService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票接口处理
 * 
 *
 */
public class BillSignService extends AbstractMessageServie {
    private static final Log LOGGER = LogFactory.getLog(BillSignService.class);// 日志

    private static final String URL_PATH_REGEX = "^(/[^?#]*)?(\\?[^#]*)?(#.*)?$";
    /**
     * Letters, digits, underscore and hyphen only; the 50-character cap is checked separately in
     * validate.
     */
    private static final String BILL_ID_REGEX = "^[a-zA-Z0-9_-]+$";

    /**
     * File type codes accepted for a row that carries a download URL; they are compared as exact
     * strings, so "01" is rejected.
     */
    private static final Set<String> FILE_TYPE_SET = new HashSet<>(Arrays.asList("4", "2", "1", "9"));

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("发票签收接口请求参数：" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        ApiResult validateResult = validate(jsonObj);
        if (validateResult != null) {
            return validateResult;
        }
        InvoiceSignService signService = new InvoiceSignService();
        // The cast assumes updateSignStatus returns a JSONObject. Success is taken from
        // ResultContant.isSuccess on the whole result, while the error code, message and data are
        // copied field by field.
        JSONObject result = (JSONObject) signService.updateSignStatus(jsonObj);
        ApiResult apiResult = new ApiResult();
        apiResult.setErrorCode(result.getString("errcode"));
        apiResult.setSuccess(ResultContant.isSuccess(result));
        apiResult.setMessage(result.getString("description"));
        apiResult.setData(result.getJSONObject("data"));
        return apiResult;
    }

    /**
     * Returns null when the request passes, otherwise a failed ApiResult. Checks do not stop at
     * the first problem: each failing check reassigns msg, so when several fail the message comes
     * from the last one reached. errorCode stays PARAM_ERROR unless invoiceData is missing.
     */
    private ApiResult validate(JSONObject param) {
        JSONArray invoiceData = param.getJSONArray("invoiceData");
        String billId = param.getString("billId");
        String msg = "";
        String errorCode = ErrorType.PARAM_ERROR.getCode();
        // A blank billId is allowed and only a present one is checked; for example a 51-character
        // id or "A/1" fails.
        if (StringUtils.isNotBlank(billId)
            && (billId.length() > 50 || !Pattern.matches(BILL_ID_REGEX, billId))) {
            msg = ResManager.loadKDString("单据编号格式不正确(请输入长度为不超过50位的数字或字母)。",
                "BillSignService_5", "imc-rim-formplugin");
        }
        String bizSysCode = param.getString("bussinSysCode");
        // Only length is checked here and for resource below, and both use the same message key.
        if (StringUtils.isNotBlank(bizSysCode) && bizSysCode.length() > 20) {
            msg = ResManager.loadKDString("对接系统数据来源标识格式不正确（请输入长度为不超过20位的数字或字母）。",
                "BillSignService_6", "imc-rim-formplugin");
        }
        String resource = param.getString("resource");
        if (StringUtils.isNotBlank(resource) && resource.length() > 20) {
            msg = ResManager.loadKDString("对接系统数据来源标识格式不正确（请输入长度为不超过20位的数字或字母）。",
                "BillSignService_6", "imc-rim-formplugin");
        }
        String signType = param.getString("signType");
        if (StringUtils.isBlank(signType)) {
            msg = ResManager.loadKDString("签收类型参数非法。", "BillSignService_7",
                "imc-rim-formplugin");
        } else {
            // signType must be exactly "01" or "02"; a blank value and any other value give the
            // same message.
            if (!(StringUtils.equals(signType, "01") || StringUtils.equals(signType, "02"))) {
                msg = ResManager.loadKDString("签收类型参数非法。", "BillSignService_7",
                    "imc-rim-formplugin");
            }
        }
        // A missing or empty invoiceData returns at once with PARAM_NULL, replacing any earlier
        // message.
        if (invoiceData == null || invoiceData.isEmpty()) {
            msg = ResManager.loadKDString("发票信息不能为空。", "BillSignService_0", "imc-rim-formplugin");
            errorCode = ErrorType.PARAM_NULL.getCode();
            return ApiResult.fail(msg, errorCode);
        }
        // 限制批量的最大数量
        if (invoiceData.size() > 500) {
            // More than 500 rows sets the message but does not return, so the row loop below still
            // runs and a bad row can replace this message.
            msg = ResManager.loadKDString("发票信息不能超过 500 行。", "BillSignService_1", "imc-rim-formplugin");
        }
        // 检查每行数据
        for (int i = 0; i < invoiceData.size(); i++) {
            JSONObject invoice = invoiceData.getJSONObject(i);

            // 发票文件资源地址或发票微缩版式文件可以直接打开的http地址
            String fileDownloadUrl = invoice.getString("fileDownUrl");
            // Rows without a download URL skip every per-row check, including fileType. The first
            // bad row ends the loop through break, so later rows are not examined.
            if (StringUtils.isNotBlank(fileDownloadUrl)) {
                if (!StringUtils.startsWithAny(fileDownloadUrl, "http://", "https://")
                        && !Pattern.matches(URL_PATH_REGEX, fileDownloadUrl)) {
                    msg = ResManager.loadKDString("发票文件地址非法（苍穹文件服务器地址或可以直接打开的http地址）。",
                        "BillSignService_10", "imc-rim-formplugin");
                    break;
                }
                // 文件类型
                String fileType = invoice.getString("fileType");
                if (StringUtils.isBlank(fileType)) {
                    msg = ResManager.loadKDString("文件类型不能为空。", "BillSignService_8",
                        "imc-rim-formplugin");
                    break;
                }
                if (!FILE_TYPE_SET.contains(fileType)) {
                    msg = ResManager.loadKDString("文件类型非法（1-pdf，2-图片（png/jpg等），4-ofd）。",
                        "BillSignService_9", "imc-rim-formplugin");
                    break;
                }
            }

        }

        // A non-blank msg means at least one of the checks above failed.
        if (StringUtils.isNotBlank(msg)) {
            return ApiResult.fail(msg, errorCode);
        }

        return null;

    }
}
