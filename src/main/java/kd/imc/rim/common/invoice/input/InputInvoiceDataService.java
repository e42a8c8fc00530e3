package kd.imc.rim.common.invoice.input;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * That day's figures of collected invoices (rim_invoice.create_time in the day) per org into rim_input_data_board:
 * one row per org with the count and the total amount; the day's earlier rows are replaced.
 */
public class InputInvoiceDataService {

    public void init(Date dayStart, Date dayEnd) {
        // Deleting first lets the job run again for the same day without doubling its rows.
        DeleteServiceHelper.delete("rim_input_data_board", new QFilter("data_date", "=", dayStart).toArray());
        Map<Long, DynamicObject> byOrg = new LinkedHashMap<>();
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "org,total_amount",
                new QFilter("create_time", ">=", dayStart).and("create_time", "<=", dayEnd).toArray())) {
            // One board row per org, created at its first invoice; an org with no invoices that
            // day gets no row.
            DynamicObject row = byOrg.computeIfAbsent(invoice.getLong("org"), org -> {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("rim_input_data_board");
                r.set("org", org);
                r.set("data_date", dayStart);
                return r;
            });
            row.set("invoice_num", row.getLong("invoice_num") + 1);
            row.set("total_amount", row.getBigDecimal("total_amount").add(invoice.getBigDecimal("total_amount")));
        }
        // All rows are saved in one call; a day with no invoices saves an empty array.
        SaveServiceHelper.save(byOrg.values().toArray(new DynamicObject[0]));
    }
}
