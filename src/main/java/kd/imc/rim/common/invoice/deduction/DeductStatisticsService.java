/*
 * Copies the invoices a caller's filter selects into the rim_leqi_purpose list, one row each, and
 * skips any serial number already listed, so a second run with the same filter adds nothing. Each
 * new row carries the invoice's identifying fields, the given org and handle_status 0, and is
 * saved on its own.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeductStatisticsService {

    /** Adds the invoices matching filter not yet in rim_leqi_purpose to it (handle_status 0); returns how many. */
    public static int addInvoiceToLqPurposeList(QFilter filter, Long orgId, String remark) {
        int count = 0;
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_code,invoice_no,invoice_date,buyer_tax_no", filter.toArray())) {
            if (QueryServiceHelper.exists("rim_leqi_purpose",
                    new QFilter("serial_no", "=", invoice.getString("serial_no")).toArray())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
            for (String field : new String[]{"serial_no", "invoice_code", "invoice_no", "invoice_date", "buyer_tax_no"}) {
                row.set(field, invoice.get(field));
            }
            row.set("org", orgId);
            row.set("handle_status", "0");
            SaveServiceHelper.save(new DynamicObject[]{row});
            count++;
        }
        // Counts only the rows added: if the filter matches 5 invoices and 2 are already listed,
        // the result is 3.
        return count;
    }
}
