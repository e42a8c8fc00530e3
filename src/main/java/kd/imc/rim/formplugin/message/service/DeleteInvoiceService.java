/*
 * Handles a remote request to delete invoices by serial number. The request object is serialized
 * to JSON, and its serialNos array is passed as a string list to FpzsService.deleteInvoice. The
 * service's errcode and description are then copied onto a success result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除发票流水号时的远程接口
 *
 */
public class DeleteInvoiceService extends AbstractMessageServie {
    // 日志
    private static Log LOGGER = LogFactory.getLog(DeleteInvoiceService.class);

    @Override
    public ApiResult doBusiness(Object object) {
        // A null request throws MsgException with the PARAM_NULL code instead of returning a
        // failed ApiResult.
        if (object == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String reqParams = SerializationUtils.toJsonString(object);
        LOGGER.info("删除发票接口请求参数：" + reqParams);
        JSONObject param = JSONObject.parseObject(reqParams);
        JSONArray serialNos = param.getJSONArray("serialNos");
        // A missing or empty serialNos array returns a failure with the literal code "0101".
        if (CollectionUtils.isEmpty(serialNos)) {
            return ApiResult.fail(
                ResManager.loadKDString("发票流水号不能为空", "DeleteInvoiceService_0", "imc-rim-formplugin"),
                "0101");
        }
        FpzsService service = new FpzsService();
        Map<String, Object> map = service.deleteInvoice(serialNos.toJavaList(String.class));
        // successResult comes from the base class. When deleteInvoice returns a map, only the
        // error code and message are overwritten, and the success flag stays as successResult set
        // it.
        ApiResult result = successResult();
        if (map != null) {
            result.setErrorCode((String)map.get("errcode"));
            result.setMessage((String)map.get("description"));
        }
        return result;
    }
}
