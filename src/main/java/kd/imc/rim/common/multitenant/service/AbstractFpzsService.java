/*
 * Writes voucher details onto invoices. Each bill id in expenseIdArray is resolved through
 * rim_expense_relation to serial numbers, and each rim_invoice with such a serial number gets the
 * voucher's id, number and two dates. Invoices are loaded and saved per relation row, so a failure
 * partway leaves the earlier bills updated.
 */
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
import kd.imc.rim.common.utils.StringUtils;

public class AbstractFpzsService {

    public static AbstractFpzsService newInstance() {
        return new AbstractFpzsService();
    }

    /**
     * Puts voucherInfo (vouchId, vouchNo, businessDate, accountDate) on the invoices of the bills in expenseIdArray;
     * {errcode}: a voucher without a number is not written.
     */
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        // Converting the map to JSON gives typed access to the nested voucherInfo and
        // expenseIdArray. voucherInfo must be present, because its vouchNo is read first.
        JSONObject json = (JSONObject) JSONObject.toJSON(param);
        JSONObject voucher = json.getJSONObject("voucherInfo");
        Map<String, Object> result = new HashMap<>(2);
        if (StringUtils.isBlank(voucher.getString("vouchNo"))) {
            result.put("errcode", ErrorType.FAIL.getCode());
            result.put("description", "vouchNo is empty");
            return result;
        }
        for (Object expenseId : json.getJSONArray("expenseIdArray")) {
            for (DynamicObject rel : QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter("expense_id", "=", String.valueOf(expenseId)).toArray())) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id",
                        new QFilter("serial_no", "=", rel.getString("serial_no")).toArray());
                for (DynamicObject invoice : invoices) {
                    invoice.set("vouch_id", voucher.getString("vouchId"));
                    invoice.set("vouch_no", voucher.getString("vouchNo"));
                    // The dates are copied exactly as given, without parsing.
                    invoice.set("business_date", voucher.get("businessDate"));
                    invoice.set("account_date", voucher.get("accountDate"));
                }
                SaveServiceHelper.save(invoices);
            }
        }
        result.put("errcode", ErrorType.SUCCESS.getCode());
        return result;
    }
}
