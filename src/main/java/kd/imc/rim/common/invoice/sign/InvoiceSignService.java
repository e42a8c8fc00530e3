/*
 * Sets the sign status of invoices one at a time. Each serial number is loaded from rim_invoice,
 * updated and saved separately, and serial numbers that are not found go into the fail list
 * returned in data. Invoices that are found are saved even when others fail.
 */
package kd.imc.rim.common.invoice.sign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.StringUtils;

public class InvoiceSignService {

    /**
     * Signs (signType 01) or unsigns the invoices of invoiceData: rim_invoice.sign_status "1" / "0".
     * {errcode, description, data: {fail: [serialNos with no invoice]}}; any fail makes errcode FAIL
     * and is named in the description.
     */
    public Object updateSignStatus(JSONObject param) {
        JSONArray fail = new JSONArray();
        // invoiceData must be present and hold JSONObjects, each giving one serialNo.
        for (Object item : param.getJSONArray("invoiceData")) {
            String serialNo = ((JSONObject) item).getString("serialNo");
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,sign_status",
                    new QFilter("serial_no", "=", serialNo).toArray());
            if (invoice == null) {
                fail.add(serialNo);
                continue;
            }
            // Any signType other than "01", including a missing one, unsigns the invoice.
            invoice.set("sign_status", "01".equals(param.getString("signType")) ? "1" : "0");
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }
        ErrorType type = fail.isEmpty() ? ErrorType.SUCCESS : ErrorType.FAIL;
        JSONObject result = new JSONObject();
        result.put("errcode", type.getCode());
        // For example, fail [A, B] gives FAIL and a message naming "A,B".
        result.put("description", fail.isEmpty() ? type.getName() : String.format(ResManager.loadKDString(
                "发票%1$s不存在。", "InvoiceSignService_0", "imc-rim-formplugin"), StringUtils.join(fail, ",")));
        // fail is returned even when empty, so callers can read it without a null check.
        result.put("data", new JSONObject().fluentPut("fail", fail));
        return result;
    }
}
