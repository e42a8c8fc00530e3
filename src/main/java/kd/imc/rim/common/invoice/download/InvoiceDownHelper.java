/*
 * Narrows serial numbers to those whose invoice has a completed tax file download: it looks up
 * each invoice's number and checks for a rim_file_down_log row with down_status 1. Serial numbers
 * with no rim_invoice row are left out.
 */
package kd.imc.rim.common.invoice.download;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceDownHelper {

    /** Those serial numbers whose tax bureau file is downloaded (rim_file_down_log down_status 1, by invoice_no). */
    public static Set<String> getDownloadedTaxFileNos(Object[] serialNos) {
        Set<String> result = new HashSet<>();
        // Runs one existence query for each invoice found.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_no",
                new QFilter("serial_no", "in", serialNos).toArray())) {
            if (QueryServiceHelper.exists("rim_file_down_log", new QFilter("invoice_no", "=",
                    invoice.getString("invoice_no")).and("down_status", "=", "1").toArray())) {
                result.add(invoice.getString("serial_no"));
            }
        }
        return result;
    }
}
