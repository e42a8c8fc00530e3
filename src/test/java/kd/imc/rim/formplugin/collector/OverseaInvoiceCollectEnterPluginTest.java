/*
 * Tests the overseas invoice entry form. One script fills in and saves an invoice with a PDF
 * attachment, then opens the form again and saves a second invoice with a .txt attachment. The ids
 * returned by the two save steps (10 and 15) are used to read the stored invoice rows.
 */
package kd.imc.rim.formplugin.collector;

import static kd.imc.rim.formplugin.collector.InvoiceFileListPluginTest.b64;
import static kd.imc.rim.formplugin.collector.InvoiceFileListPluginTest.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.imc.rim.common.utils.DateUtils;

class OverseaInvoiceCollectEnterPluginTest {

    @Test
    void savesOverseasInvoiceWithItsFile() throws Exception {
        byte[] pdf = InvoiceFileListPluginTest.pdf();
        // Steps 0 to 10 enter OS-1 with dates, amounts, currency 1 and parties, then save. Steps
        // 11 to 15 enter OS-2 with only a number, a currency and a .txt attachment, then save.
        String steps = "[{open:'rim_inv_oversea_enter'},{set:'invoiceno',value:'OS-1'},{set:'invoicedate',value:'2024-05-01'},"
                + "{set:'totalamount',value:'110'},{set:'totaltaxamount',value:'10'},{set:'currency',value:1},"
                + "{set:'buyer_name',value:'B'},{set:'saler_name',value:'S'},{set:'due_date',value:'2024-06-01'},"
                + "{attach:'attachmentpanelap',files:[{name:'a.pdf',content:'" + b64(pdf) + "'}]},{click:'save_btn'},"
                + "{open:'rim_inv_oversea_enter'},{set:'invoiceno',value:'OS-2'},{set:'currency',value:1},"
                + "{attach:'attachmentpanelap',files:[{name:'a.txt',content:'eA=='}]},{click:'save_btn'}]";
        JSONArray lines = Runner.run(JSONObject.parseObject("{data:{bd_currency:[{id:1,name:'USD'}]},steps:" + steps + "}"));
        // Event 0 of the first save carries the data returned to the caller, and event 1 closes
        // the form.
        JSONObject returned = out(lines, 10).getJSONObject(0).getJSONObject("data");
        assertEquals("close", out(lines, 10).getJSONObject(1).getString("event"));
        DynamicObject invoice = Store.find("rim_invoice", returned.getJSONArray("invoiceIds").getLongValue(0));
        assertEquals("OS-1", returned.getJSONObject("invoice").getString("invoiceNo"));
        // No invoice type is entered, so 5 is the value the save sets by itself.
        assertEquals(5L, invoice.getLong("invoice_type"));
        assertEquals("2024-05-01|2024-06-01|110|1|B|S", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd") + "|"
                + DateUtils.format(invoice.getDate("due_date"), "yyyy-MM-dd") + "|" + invoice.getBigDecimal("total_amount")
                .intValue() + "|" + invoice.getLong("currency") + "|" + invoice.getString("buyer_name") + "|"
                + invoice.getString("saler_name"));
        assertEquals("1", invoice.getString("file_type"));
        // file_hash is the SHA-256 of the attachment as 64 lowercase hex digits. BigInteger with
        // signum 1 reads the digest as unsigned, and %064x puts back any leading zeros.
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pdf))),
                invoice.getString("file_hash"));
        // The stored PDF address keeps the uploaded file name.
        assertTrue(invoice.getString("pdf_url").endsWith("a.pdf"));
        assertTrue(InvoiceFileListPluginTest.isJpg(invoice.getString("snapshot_url")));
        // A .txt attachment: saved without file fields.
        DynamicObject plain = Store.find("rim_invoice", out(lines, 15).getJSONObject(0).getJSONObject("data")
                .getJSONArray("invoiceIds").getLongValue(0));
        // The second save, at step 15, keeps the invoice number but leaves the file fields empty.
        assertEquals("OS-2", plain.getString("invoice_no"));
        assertNull(plain.getString("pdf_url"));
        assertNull(plain.getString("file_hash"));
    }
}
