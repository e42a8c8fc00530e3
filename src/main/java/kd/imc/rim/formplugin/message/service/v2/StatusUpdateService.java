/*
 * Handles an expense-bill status update: the request is serialized to JSON, tagged as
 * statusUpdate, converted to an ExpenseDTO and passed to ExpenseService.statusUpdate, and then the
 * inherited pushImage may attach and push a cover number.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;

/**
 * 更新报销单状态接口
 */
public class StatusUpdateService extends BillCreateService {
    private static Log LOGGER = LogFactory.getLog(StatusUpdateService.class);
    @Override
    public ApiResult doBusiness(Object reqObject) {
        //1、获取参数
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("更新报销单状态接口请求参数：" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        jsonObj.put("rim_operate_method", "statusUpdate");

        //2、转换接口参数
        //解析报文，转换为业务报销单DTO对象
        ExpenseDTO dto = FpzsCommonService.getApiExpenseDTO(jsonObj);

        //3、调用service接口更新单据状态
        ExpenseService service = new ExpenseService();
        service.statusUpdate(dto);

        //4.下发影像编号
        ApiResult results = pushImage(jsonObj,dto);
        if(results != null)
            return results;

        return successResult();
    }

    /**
     * 参数校验
     */
    @Override
    protected void checkParam(JSONObject param) {
        //不需要处理发票、附件数据
        param.remove("invoiceData");
        // Together with the line above, this removes the invoice, cover and attachment sections in
        // place from the passed JSON, and none of the parent's org, user, currency or country
        // lookups run.
        param.remove("coverData");
        param.remove("attachData");
    }

}
