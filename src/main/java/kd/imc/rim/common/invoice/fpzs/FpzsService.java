/*
 * Deletes invoices one serial number at a time, keeps those still linked in rim_expense_relation,
 * and reports the kept ones in a localized message.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.ErrorType;

public class FpzsService {

    /** Deletes those invoices (rim_invoice by serial_no) but refuses the ones an expense bill uses. */
    public Map<String, Object> deleteInvoice(List<String> serialNos) {
        List<String> used = new ArrayList<>();
        for (String serialNo : serialNos) {
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            // Checked per serial number just before its delete, so a partly used list still
            // deletes the free invoices.
            if (QueryServiceHelper.exists("rim_expense_relation", filter.toArray())) {
                used.add(serialNo);
            } else {
                DeleteServiceHelper.delete("rim_invoice", filter.toArray());
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        // For example, used [A, B] gives FAIL with a message naming "A,B"; an empty input list
        // gives SUCCESS.
        result.put("errcode", used.isEmpty() ? ErrorType.SUCCESS.getCode() : ErrorType.FAIL.getCode());
        result.put("description", used.isEmpty() ? ErrorType.SUCCESS.getName() : String.format(ResManager.loadKDString(
                "发票%1$s已被单据使用，不能删除。", "FpzsService_0", "imc-rim-formplugin"), String.join(",", used)));
        return result;
    }
}
