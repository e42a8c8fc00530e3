package kd.imc.rim.common.multitenant.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;

public class AbstractFpzsService {

    public static AbstractFpzsService newInstance() {
        return new AbstractFpzsService();
    }

    /** Puts voucherInfo's vouchId and vouchNo on the invoices of the bills in expenseIdArray; {errcode}. */
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        JSONObject json = (JSONObject) JSONObject.toJSON(param);
        JSONObject voucher = json.getJSONObject("voucherInfo");
        for (Object expenseId : json.getJSONArray("expenseIdArray")) {
            for (DynamicObject rel : QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter("expense_id", "=", String.valueOf(expenseId)).toArray())) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id",
                        new QFilter("serial_no", "=", rel.getString("serial_no")).toArray());
                for (DynamicObject invoice : invoices) {
                    invoice.set("voucher_id", voucher.getString("vouchId"));
                    invoice.set("voucher_no", voucher.getString("vouchNo"));
                }
                SaveServiceHelper.save(invoices);
            }
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("errcode", ErrorType.SUCCESS.getCode());
        return result;
    }
}
