/*
 * Copies voucher fields onto selected invoices from the ledger through the list's update_vouch
 * item. Each invoice's expense number leads through the expense relation to a bill id and entity.
 * That entity must be among the bills named by the gl setting can_build_voucher_bills. The
 * gl_voucher row with that source bill then supplies the id, number and dates.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

class UpdateVouchServiceTest {

    private static Runner list(String settings) {
        Runner r = new Runner();
        r.load(JSONObject.parseObject("{context:{settings:[" + settings + "]},data:{rim_invoice:["
                + "{id:1,serial_no:'S1',invoice_no:'N1',expense_num:'BX1',vouch_no:'old'},"
                + "{id:2,serial_no:'S2',invoice_no:'N2',expense_num:'BX2',vouch_no:'old'},"
                + "{id:3,serial_no:'S3',invoice_no:'N3',vouch_no:'old'},{id:4,serial_no:'S4',invoice_no:'N4',expense_num:'AP1',vouch_no:'old'}],"
                + "rim_expense:[{expense_id:'51',expense_no:'BX1'},{expense_id:'52',expense_no:'BX2'}],rim_expense_relation:["
                + "{expense_id:'51',expense_num:'BX1',entityid:'er_bill',serial_no:'S1'},{expense_id:'52',expense_num:'BX2',entityid:'er_bill',serial_no:'S2'},"
                + "{expense_id:'53',expense_num:'AP1',entityid:'ap_bill',serial_no:'S4'}],gl_voucher:["
                + "{id:91,number:'V1',bizdate:'2024-05-05',bookeddate:'2024-05-06',sourcebill:'er_bill',sourcebillid:51},"
                + "{id:92,sourcebill:'er_bill',sourcebillid:52}]}}"));
        step(r, "{open:'rim_invoice'}");
        return r;
    }

    private static String step(Runner r, String step) {
        return r.step(JSONObject.parseObject(step)).toString();
    }

    private static String vouch(Runner r, String ids) {
        step(r, "{select:" + ids + "}");
        return step(r, "{item:'update_vouch'}");
    }

    @Test
    void writesTheLedgersVouchersOntoTheBillsInvoices() {
        // Only er_bill may build vouchers, so invoice 4, whose bill is an ap_bill, falls outside.
        Runner r = list("{group:'gl',key:'can_build_voucher_bills',value:'er_bill'}");
        // Counts open data sets before the lookups, so any left open show in the final check.
        int open = DataSet.openCount();
        assertTrue(step(r, "{item:'update_vouch'}").contains("请先选择发票"));
        // Invoice 3 has no expense number and is named by its invoice number.
        assertTrue(vouch(r, "[3]").contains("请检查后重试： [N3]"));
        assertTrue(vouch(r, "[4]").contains("所选发票中有外部单据或外部凭证关联"));
        assertTrue(vouch(r, "[1]").contains("操作成功"));
        DynamicObject invoice = Store.find("rim_invoice", 1L);
        // For invoice 1, BX1 gives expense 51, and voucher 91 has sourcebillid 51. Its id, number,
        // bizdate and bookeddate land in vouch_id, vouch_no, business_date and account_date.
        assertEquals("91 V1 2024-05-05 2024-05-06", invoice.getString("vouch_id") + " " + invoice.getString("vouch_no") + " "
                + String.format("%tF %tF", invoice.getDate("business_date"), invoice.getDate("account_date")));
        // the ledger's voucher of BX2 has no number: nothing is written and the bill is named
        assertTrue(vouch(r, "[2]").contains("存在凭证更新失败单据： [BX2]"));
        assertEquals("old", Store.find("rim_invoice", 2L).getString("vouch_no"));
        // the ledger's data sets are closed after each lookup
        assertEquals(open, DataSet.openCount());
    }

    @Test
    void noBillListFromTheLedger() {
        // An empty setting leaves no bill entity to match.
        assertTrue(vouch(list(""), "[1]").contains("未找到允许生成凭证实体单据集合"));
    }
}
