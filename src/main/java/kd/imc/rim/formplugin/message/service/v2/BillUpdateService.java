/*
 * Handles an expense-bill update request along the same path as creation: serialize to JSON,
 * validate, tag the operation as billUpdate, convert to an ExpenseDTO, update through
 * ExpenseService, then reuse the inherited pushImage for the optional cover number. Its checkParam
 * replaces the parent's instead of extending it, so only the invoice and attachment update types
 * are validated, and no org, user, currency or country ids are resolved into the request.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.UpdateInvoiceAndAttachTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang.StringUtils;

/**
 * 更新报销单接口
 */
public class BillUpdateService extends BillCreateService {
    private static Log LOGGER = LogFactory.getLog(BillUpdateService.class);
    @Override
    public ApiResult doBusiness(Object reqObject) {
        //1、参数校验
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("更新报销单数据接口请求参数：" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // Validation runs before the operation marker is added, and a failing update type stops
        // the request before any DTO is built.
        checkParam(jsonObj);

        //2、转换接口参数
        jsonObj.put("rim_operate_method", "billUpdate");
        //解析报文，转换为业务报销单DTO对象
        ExpenseDTO dto = FpzsCommonService.getApiExpenseDTO(jsonObj);

        //3、调用service接口更新单据，返回数据
        ExpenseService service = new ExpenseService();
        service.billUpdate(dto);

        //4.下发影像编号
        ApiResult results = pushImage(jsonObj, dto);
        if (results != null)
            return results;

        return successResult();
    }

    /**
     * Both update types are required, and a blank value and a value the enum rejects give separate
     * error messages; for example, a whitespace-only invoiceUpdateType fails the blank check
     * before the enum check runs.
     */
    @Override
    protected void checkParam(JSONObject param) {
        //发票更新类型
        String invoiceUpdateType = param.getString("invoiceUpdateType");
        if(StringUtils.isBlank(invoiceUpdateType)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票更新类型不能为空。","BillUpdateService_0","imc-rim-formplugin" ));
        }
        if(!UpdateInvoiceAndAttachTypeEnum.isUpdateInvoiceType(invoiceUpdateType)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票更新类型参数错误。","BillUpdateService_1","imc-rim-formplugin" ));
        }

        //附件更新类型
        String attachmentUpdateType = param.getString("attachmentUpdateType");
        if(StringUtils.isBlank(attachmentUpdateType)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("附件更新类型不能为空。","BillUpdateService_2","imc-rim-formplugin" ));
        }
        if(!UpdateInvoiceAndAttachTypeEnum.isUpdateAttachType(attachmentUpdateType)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("附件更新类型参数错误。","BillUpdateService_3","imc-rim-formplugin" ));
        }
    }
}
