package kd.imc.rim.common.invoice.download;

import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

/** Sends one rim_leqi_purpose row to the invoice cloud: handle_status 1 done, 2 failed. */
public class LeqiPurposeServiceTask implements Callable<Boolean> {
    private final RequestContext context;
    private final Object id;

    public LeqiPurposeServiceTask(RequestContext context, Object id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public Boolean call() {
        RequestContext.set(context);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "rim_leqi_purpose");
        JSONObject body = new JSONObject();
        body.put("serialNo", row.getString("serial_no"));
        body.put("buyerTaxNo", row.getString("buyer_tax_no"));
        boolean success = ResultContant.isSuccess(AwsFpyService.newInstance().post("/leqi/purpose", body));
        row.set("handle_status", success ? "1" : "2");
        SaveServiceHelper.save(new DynamicObject[]{row});
        return success;
    }
}
