/*
 * Applies for tax office source files of selected invoices through the list's down_tax_file item,
 * with a cloud server recording each request. Without the item permission the action is refused.
 * With it, each invoice is checked locally first. Accepted invoices are sent as one request per
 * buyer tax number, and the rejections are gathered into one summary.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.CloudServer;
import kd.bos.host.Runner;

class DownTaxFileOperateServiceTest {
    /**
     * Arguments are id, invoice type, date, buyer tax number and extra fields; %1$s reuses the id,
     * so id 2 gives S2 and 002.
     */
    private static final String INVOICE = "{id:%s,serial_no:'S%1$s',invoice_no:'00%1$s',invoice_type:%s,invoice_date:'%s',buyer_tax_no:'%s'%s},";

    static JSONObject event(JSONArray lines, int step) {
        return lines.getJSONObject(step).getJSONArray("out").getJSONObject(0);
    }

    @Test
    void appliesAcceptedInvoicesPerBuyerAndReportsEachRejection() {
        String time = "2024-11-02 10:00:00";
        StringBuilder invoices = new StringBuilder();
        // Invoice 4 has a date with no time and invoice 5 no buyer tax number; invoices 3 to 8
        // have no buyer name.
        invoices.append(String.format(INVOICE, 1, 2, time, "TAXA", ",buyer_name:'A Co'"))
                .append(String.format(INVOICE, 2, 1, time, "TAXA", ",buyer_name:'A Co'"))
                .append(String.format(INVOICE, 3, 5, time, "TAXA", ""))
                .append(String.format(INVOICE, 4, 1, "2024-11-02", "TAXA", ""))
                .append(String.format(INVOICE, 5, 1, time, "", ""))
                .append(String.format(INVOICE, 6, 1, time, "TAXB", ""))
                .append(String.format(INVOICE, 7, 1, time, "TAXD", ""))
                .append(String.format(INVOICE, 8, 3, time, "TAXA", ""))
                .append(String.format(INVOICE, 9, 4, time, "TAXE", ",buyer_name:'E Co'"));
        // TAXB's dk_type differs from the others, and only TAXA and TAXE have accounts, so TAXD
        // lacks one. The download log marks 002 as done.
        String data = "context:{orgId:100,userId:'10',cloud:true},data:{rim_invoice:[" + invoices + "],"
                + "rim_enterprise_info:[{tax_no:'TAXA',dk_type:'4'},{tax_no:'TAXB',dk_type:'1'},{tax_no:'TAXD',dk_type:'4'},"
                + "{tax_no:'TAXE',dk_type:'4'}],rim_all_ele_config:[{tax_no:'TAXA',account:'a'},{tax_no:'TAXE',account:'e'}],"
                + "rim_file_down_log:[{invoice_no:'002',down_status:'1'}]";
        JSONArray denied = Runner.run(JSONObject.parseObject("{" + data + "},steps:[{open:'rim_invoice'},{item:'down_tax_file'}]}"));
        assertEquals("无“发票主表”的“下载税局源文件”权限，请联系管理员。", event(denied, 1).getString("text"));

        // Steps by index: 1 has nothing selected, 3 invoices 1 and 9, 5 seven invoices, 7 invoice
        // 8, and 9 invoices 3 and 4.
        JSONArray lines = Runner.run(JSONObject.parseObject("{" + data + ",perm_user_item:[{user:10,entity:'rim_invoice',"
                + "perm_item:'down_tax_file'}]},steps:[{open:'rim_invoice'},{item:'down_tax_file'},{select:[1,9]},"
                + "{item:'down_tax_file'},{select:[2,3,4,5,6,7,1]},{item:'down_tax_file'},{select:[8]},{item:'down_tax_file'},"
                + "{select:[3,4]},{item:'down_tax_file'}]}"));
        assertEquals("请先选择发票", event(lines, 1).getString("text"));
        assertEquals("success", event(lines, 3).getString("kind"));
        // one request per buyer, then one for the second batch, then the refused one
        assertEquals(4, CloudServer.RECEIVED.size());
        // Invoices 1 and 9 have different buyers, so the first two requests carry TAXA and TAXE.
        assertEquals("TAXA,TAXE", CloudServer.RECEIVED.subList(0, 2).stream().map(r -> r.getJSONObject("body")
                .getString("taxNo")).sorted().reduce((a, b) -> a + "," + b).get());
        JSONObject summary = event(lines, 5);
        // Of the seven, only invoice 1 passes the local checks.
        assertTrue(summary.getString("title").startsWith("共7条，下载税局源文件申请成功1条") && summary.getString("title").endsWith("申请失败6条"));
        String[] reasons = summary.getString("body").split("\n");
        String[] expected = {"002已经下载", "003非数电", "004开票日期不完整", "005购方税号为空", "TAXB的收票通道", "TAXD未配置数电账号"};
        assertEquals(expected.length, reasons.length);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(reasons[i].contains(expected[i]), reasons[i]);
        }
        // Invoice 8 passes locally but has no buyer name, and the server's reply becomes the
        // failure text.
        assertEquals("操作失败:missing buyerName", event(lines, 7).getString("text"));
        // Invoices 3 and 4 fail locally again, so no request is sent.
        assertEquals("下载税局源文件：共2条，成功0条，失败2条", event(lines, 9).getString("title"));
    }
}
