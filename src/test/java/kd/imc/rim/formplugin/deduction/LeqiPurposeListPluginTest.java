/*
 * Tests the purpose list. The script adds invoices three ways through the close data of the add
 * dialog: by invoice number, by date range, and by tax period. It then resets with an empty and
 * then a partial selection, runs the handle operation, and prints every purpose row for one
 * compact string check.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class LeqiPurposeListPluginTest {

    /**
     * Reads a key from the last output event of a step; on an empty output the index would be -1
     * and the read fails.
     */
    static String last(JSONArray lines, int step, String key) {
        JSONArray out = lines.getJSONObject(step).getJSONArray("out");
        return out.getJSONObject(out.size() - 1).getString(key);
    }

    @Test
    void addsResetsAndHandlesPurposeRows() {
        // Close data shared by the three adds: org 100, the whole of November, and buyer tax
        // number TAXA.
        String dates = "orgId:100,startDate:'2024-11-01',endDate:'2024-11-30',taxno:'TAXA'";
        // Invoices: S1 type 2 in range, S2 at 18:00 on the end date, S3 already authenticated in
        // the tax period, S4 of type 1, S5 in December. Purpose rows 50 to 53 carry different
        // statuses and buyer tax numbers.
        JSONArray lines = Runner.run(JSONObject.parseObject("{context:{orgId:100,userId:'10',cloud:true},data:{rim_invoice:["
                + "{serial_no:'S1',invoice_no:'001',invoice_type:2,org:100,invoice_date:'2024-11-02',buyer_tax_no:'TAXA',authenticate_flag:'0'},"
                + "{serial_no:'S2',invoice_no:'002',invoice_type:3,org:100,invoice_date:'2024-11-30 18:00:00',buyer_tax_no:'TAXA',authenticate_flag:'0'},"
                + "{serial_no:'S3',invoice_no:'003',invoice_type:4,org:100,invoice_date:'2024-11-04',buyer_tax_no:'TAXA',authenticate_flag:'1',tax_period:'2024-11-01'},"
                + "{serial_no:'S4',invoice_no:'004',invoice_type:1,org:100,invoice_date:'2024-11-04',buyer_tax_no:'TAXA',authenticate_flag:'0'},"
                + "{serial_no:'S5',invoice_no:'005',invoice_type:2,org:100,invoice_date:'2024-12-01',buyer_tax_no:'TAXA',authenticate_flag:'0'}],"
                + "rim_leqi_purpose:[{id:50,serial_no:'S50',invoice_no:'050',handle_status:'2'},"
                + "{id:51,serial_no:'S51',invoice_no:'051',buyer_tax_no:'TAXA',handle_status:'1'},"
                + "{id:52,serial_no:'S52',invoice_no:'052',handle_status:'0',modifytime:'2020-01-01'},"
                + "{id:53,serial_no:'S53',invoice_no:'053',buyer_tax_no:'TAXA',handle_status:'0'}]},"
                + "steps:[{open:'rim_leqi_purpose'},{item:'addinvoice'},{close:{" + dates + ",invoiceNo:'001'}},"
                + "{item:'addinvoice'},{close:{" + dates + "}},{item:'addinvoice'},{close:{" + dates + ",taxperiod:'2024-11-01'}},"
                + "{item:'reset'},{select:[50,52]},{item:'reset'},{select:[50,51,53]},{operation:'try_handle'}],"
                + "print:['rim_leqi_purpose']}"));
        // The add item opens the add-invoice dialog.
        assertEquals("rim_leqi_add_invoice", lines.getJSONObject(1).getJSONArray("out").getJSONObject(0).getString("formId"));
        // by number; then the rest of November not yet listed (S2, on the end day); then those of the tax period
        assertEquals("操作成功，添加了1张发票", last(lines, 2, "text"));
        assertEquals("操作成功，添加了1张发票", last(lines, 4, "text"));
        assertEquals("操作成功，添加了1张发票", last(lines, 6, "text"));
        // Reset with no selection is refused with the please-select-invoices message.
        assertEquals("请先选择发票数据再操作", last(lines, 7, "text"));
        // Event 1 of the handle step reports completion and points the user to the status column.
        assertEquals("操作完成，请查看列表处理状态。", lines.getJSONObject(11).getJSONArray("out").getJSONObject(1).getString("text"));
        // Each row prints serial, status, description and whether modifytime still starts with
        // 2020. "S520nulltrue" means row 52 has status 0, no description and an untouched time. S4
        // and S5 never appear.
        StringBuilder rows = new StringBuilder();
        for (Object row : lines.getJSONObject(12).getJSONObject("print").getJSONArray("rim_leqi_purpose")) {
            JSONObject purpose = (JSONObject) row;
            rows.append(purpose.getString("serial_no")).append(purpose.getString("handle_status"))
                    .append(purpose.getString("handle_desc")).append(String.valueOf(purpose.getString("modifytime")).startsWith("2020")).append(' ');
        }
        // reset: 50 to 0, 52 already 0 kept as it was; handled: 50 (refused: no buyer tax number) and 53, not 51 (status 1)
        assertEquals("S502missing buyerTaxNofalse S511nullfalse S520nulltrue S531successfalse S10nullfalse S20nullfalse "
                + "S30nullfalse ",
                rows.toString());
    }
}
