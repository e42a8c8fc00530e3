/*
 * Built to run as a Callable, for example on an executor: it restores the captured request context
 * on the running thread, loads the row by id, posts the row's invoice code, number and buyer tax
 * number to the cloud, and writes the outcome back onto that row. The same success flag sets the
 * row status and is the task's result.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

/** Sends one rim_leqi_purpose row to the invoice cloud: handle_status 1 done, 2 failed; the answer in handle_desc. */
public class LeqiPurposeServiceTask implements Callable<Boolean> {
    private final RequestContext context;
    private final Object id;

    public LeqiPurposeServiceTask(RequestContext context, Object id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public Boolean call() {
        // Set before any lookup, because the task may run on a thread that does not carry the
        // submitting request's context.
        RequestContext.set(context);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "rim_leqi_purpose");
        JSONObject body = new JSONObject();
        body.put("invoiceCode", row.getString("invoice_code"));
        body.put("invoiceNo", row.getString("invoice_no"));
        body.put("buyerTaxNo", row.getString("buyer_tax_no"));
        JSONObject answer = AwsFpyService.newInstance().post("/leqi/purpose", body);
        boolean success = ResultContant.isSuccess(answer);
        // Any answer the cloud does not report as success, including the failure result of a
        // failed call, marks the row "2".
        row.set("handle_status", success ? "1" : "2");
        row.set("handle_desc", answer.getString("description"));
        row.set("modifytime", new Date());
        // The row is saved whatever the outcome, so a failed row keeps the cloud's description for
        // display.
        SaveServiceHelper.save(new DynamicObject[]{row});
        return success;
    }
}
