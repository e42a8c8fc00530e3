/*
 * Renames the camelCase keys of a collected invoice to rim_invoice fields, parses the two date
 * fields, adds the collecting user and saves one new rim_invoice row. newInstance chooses by
 * invoice type, so callers must handle null for every type except overseas.
 */
package kd.imc.rim.common.invoice.save;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.DateUtils;

/** Saves a collected invoice (dates yyyyMMdd) into rim_invoice; only the overseas type has one. The result's
 * invoice info is the saved values by rim_invoice field. */
public class InvoiceSaveService {
    /**
     * Pairs of a rim_invoice field followed by the request key it is read from. The length must
     * stay even, because save reads FIELDS[i + 1].
     */
    private static final String[] FIELDS = {"serial_no", "serialNo", "invoice_type", "invoiceType", "invoice_no",
        "invoiceNo", "total_amount", "totalAmount", "total_tax_amount", "totalTaxAmount", "currency", "currencyId",
        "buyer_name", "buyerName", "saler_name", "salerName", "org", "orgId", "pdf_url", "pdfUrl", "ofd_url", "ofdUrl",
        "image_url", "imageUrl", "snapshot_url", "snapshotUrl", "file_type", "fileType", "file_name", "fileName",
        "file_hash", "fileHash"};

    public static InvoiceSaveService newInstance(String invoiceType) {
        return InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().toString().equals(invoiceType) ? new InvoiceSaveService() : null;
    }

    public InvoiceSaveResult save(JSONObject data) {
        JSONObject info = new JSONObject();
        for (int i = 0; i < FIELDS.length; i += 2) {
            // Absent keys are still put with a null value, so every listed field is set on the
            // row.
            info.put(FIELDS[i], data.get(FIELDS[i + 1]));
        }
        for (String[] field : new String[][]{{"invoice_date", "invoiceDate"}, {"due_date", "dueDate"}}) {
            String date = data.getString(field[1]);
            // An eight-digit yyyyMMdd string is parsed to a date; null or "" stores null.
            info.put(field[0], date == null || date.isEmpty() ? null : DateUtils.stringToDate(date, "yyyyMMdd"));
        }
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        // Every key of info is set on the new row, so each must be a rim_invoice field.
        info.forEach(invoice::set);
        invoice.set("create_time", new Date());
        // The collecting user is a positive rim_user from the data, otherwise the current user.
        invoice.getDynamicObjectCollection("collect_user_entry").addNew().set("collect_user", FpzsMainService.getUserId(data));
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        return new InvoiceSaveResult(data.getString("serialNo"), info, invoice.getPkValue());
    }
}
