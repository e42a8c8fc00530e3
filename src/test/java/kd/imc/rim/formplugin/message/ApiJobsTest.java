/*
 * Tests the message API end to end. Before each test a new runner is loaded with one org, user,
 * currency, country and invoices S1 to S3. call sends a message to the v1 or v2 endpoint and
 * returns its result. The tests cover billCreate, billUpdate, statusUpdate, billSave, billSign,
 * deleteInvoice and the match between v1 and v2. They check error codes, stored rows, attachment
 * contents and the last request the cloud server received.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CloudServer;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.utils.FileUtils;

class ApiJobsTest {
    /**
     * cloud:true lets the image-system notify succeed; imageSystemNotReachedIsFailure reloads with
     * it false.
     */
    private static final String SCRIPT = "{context:{orgId:100,userId:'200',cloud:true},data:{"
            + "bos_org:[{id:100,number:'ORG01'}],bos_user:[{id:200,name:'Zhang'}],bd_currency:[{id:1,number:'CNY'}],"
            + "bd_country:[{id:7,threecountrycode:'CHN'}],rim_invoice:[{serial_no:'S1'},{serial_no:'S2'},{serial_no:'S3'}]}}";
    /**
     * Bill B1 numbered BX001. Its org, currency, country and user codes resolve to ids 100, 1, 7
     * and 200; it has one text attachment and invoices S1 and S2.
     */
    private static final String CREATE = "{messageType:'billCreate',data:{billId:'B1',billNo:'BX001',billType:'er',"
            + "bussinSysBillStatus:'0',orgNumber:'ORG01',currencyCode:'CNY',country:'CHN',userId:'200',needCoverNo:'1',"
            + "attachData:[{attachName:'a.txt',base64:'aGVsbG8='}],"
            + "invoiceData:[{serialNo:'S1',useAmount:100},{serialNo:'S2',useAmount:50}]}}";
    private Runner runner;

    @BeforeEach
    void load() {
        runner = new Runner();
        runner.load(JSONObject.parseObject(SCRIPT));
    }

    private JSONObject call(String api, String message) {
        // v2 takes the message as the step body, while v1 takes it as params.
        String key = "v2".equals(api) ? "body" : "params";
        JSONObject step = new JSONObject().fluentPut("api", api).fluentPut(key, JSONObject.parseObject(message));
        // The result of the first output event of the step.
        return runner.step(step).getJSONObject(0).getJSONObject("result");
    }

    private JSONObject v1(String type, String data) {
        return call("v1", "{messageType:'" + type + "',data:" + data + "}");
    }

    private static DynamicObject row(String entity, String field, Object value) {
        List<DynamicObject> rows = Store.rows(entity, new QFilter(field, "=", value));
        // The first matching row, or null so that tests can assert a row is absent.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The serials linked to a bill in the relation table, sorted, so the comparison ignores order.
     */
    private static TreeSet<String> serials(String billId) {
        TreeSet<String> serials = new TreeSet<>();
        Store.rows("rim_expense_relation", new QFilter("expense_id", "=", billId))
                .forEach(r -> serials.add(r.getString("serial_no")));
        return serials;
    }

    private static String file(String path) throws Exception {
        // Attachments are stored as bytes and read back as UTF-8 text.
        return new String(FileUtils.getAttachmentByte(path), "UTF-8");
    }

    @Test
    void billCreateStoresBillInvoicesAttachmentAndNotifiesImageSystem() throws Exception {
        JSONObject result = call("v1", CREATE);
        assertEquals("0000", result.getString("errorCode"));
        // data is itself a JSON string and is parsed again to read coveNo.
        String coveNo = JSONObject.parseObject(result.getString("data")).getString("coveNo");
        assertTrue(coveNo.startsWith("YX"));
        DynamicObject bill = row("rim_expense", "expense_id", "B1");
        // Status 0 is kept, and each code is stored as its resolved id.
        assertEquals("BX001|0|100|200|1|7", bill.getString("expense_no") + "|" + bill.getString("status") + "|"
                + bill.get("org") + "|" + bill.get("bill_user") + "|" + bill.get("currency") + "|" + bill.get("country"));
        assertEquals(new TreeSet<>(Arrays.asList("S1", "S2")), serials("B1"));
        // Both linked invoices are stamped with the bill number.
        assertEquals(2, Store.rows("rim_invoice", new QFilter("expense_num", "=", "BX001")).size());
        assertEquals("hello", file(row("rim_expense_attach", "name", "a.txt").getString("url")));
        // The notify is the last request the cloud server received.
        JSONObject sent = CloudServer.RECEIVED.get(CloudServer.RECEIVED.size() - 1);
        assertEquals("/image/notify", sent.getString("path"));
        assertEquals("B1", sent.getJSONObject("body").getString("expenseId"));
        assertEquals(coveNo, sent.getJSONObject("body").getJSONArray("coverNos").getString(0));

        String[][] errors = {{"bussinSysBillStatus:'3'", "参数系统单据状态数据错误。"},
                {"orgNumber:'NONE'", "金蝶组织编码或单据所属企业税号参数错误。"}, {"userId:'999'", "用户999不存在。"},
                {"currencyCode:'XXX'", "币别XXX不存在。"}, {"country:'XXX'", "国别XXX不存在。"}};
        for (String[] error : errors) {
            // The status error is sent alone; every other case adds a valid status 0, so
            // validation gets past it to the faulty field.
            String data = error[0].startsWith("buss") ? "{" + error[0] + "}" : "{bussinSysBillStatus:'0'," + error[0] + "}";
            JSONObject failed = v1("billCreate", data);
            // Parameter errors return 0002.
            assertEquals("0002", failed.getString("errorCode"));
            assertEquals(error[1], failed.getString("message"));
        }
    }

    @Test
    void imageSystemNotReachedIsFailure() {
        runner.load(JSONObject.parseObject(SCRIPT.replace("cloud:true", "cloud:false")));
        // A bill that cannot reach the image system returns 0001.
        assertEquals("0001", call("v1", CREATE).getString("errorCode"));
    }

    @Test
    void billUpdateAppliesEachUpdateType() throws Exception {
        call("v1", CREATE);
        // The invoice update type is checked before the attachment update type, and each is
        // checked for missing before wrong.
        String[][] errors = {{"{}", "发票更新类型不能为空。"}, {"{invoiceUpdateType:'9'}", "发票更新类型参数错误。"},
                {"{invoiceUpdateType:'1'}", "附件更新类型不能为空。"},
                {"{invoiceUpdateType:'1',attachmentUpdateType:'9'}", "附件更新类型参数错误。"}};
        for (String[] error : errors) {
            assertEquals(error[1], v1("billUpdate", error[0]).getString("message"));
        }
        String b1 = "{billId:'B1',invoiceUpdateType:'%s',attachmentUpdateType:'%s',invoiceData:[%s],attachData:[%s]}";
        // Type 1 adds: S3 joins B1 and b.txt is stored.
        v1("billUpdate", String.format(b1, "1", "1", "{serialNo:'S3'}", "{attachName:'b.txt',base64:'aGk='}"));
        assertEquals(new TreeSet<>(Arrays.asList("S1", "S2", "S3")), serials("B1"));
        assertEquals("BX001", row("rim_invoice", "serial_no", "S3").getString("expense_num"));
        assertEquals("hi", file(row("rim_expense_attach", "name", "b.txt").getString("url")));
        // Type 3 removes: S1 leaves B1, loses its bill number, and a.txt is deleted.
        v1("billUpdate", String.format(b1, "3", "3", "{serialNo:'S1'}", "{attachName:'a.txt'}"));
        assertEquals(new TreeSet<>(Arrays.asList("S2", "S3")), serials("B1"));
        assertNull(row("rim_invoice", "serial_no", "S1").getString("expense_num"));
        assertNull(row("rim_expense_attach", "name", "a.txt"));
        // Type 2 replaces: only S1 stays linked, and an empty attachment list leaves no
        // attachments.
        v1("billUpdate", String.format(b1, "2", "2", "{serialNo:'S1'}", ""));
        assertEquals(new TreeSet<>(Arrays.asList("S1")), serials("B1"));
        assertNull(row("rim_invoice", "serial_no", "S3").getString("expense_num"));
        assertTrue(Store.rows("rim_expense_attach").isEmpty());
        // An unknown bill id returns 0002.
        assertEquals("0002", v1("billUpdate", String.format(b1, "1", "1", "", "").replace("B1", "B7")).getString("errorCode"));
    }

    @Test
    void statusUpdateChangesOnlyTheStatus() {
        call("v1", CREATE);
        // The stored row's text before the update, used to compare every other field afterwards.
        String before = row("rim_expense", "expense_id", "B1").toString();
        JSONObject result = v1("statusUpdate", "{billId:'B1',bussinSysBillStatus:'2',billNo:'X',orgId:9,invoiceData:[{serialNo:'S3'}]}");
        assertEquals("0000", result.getString("errorCode"));
        // Only the status changes; billNo, orgId and invoiceData in the message are ignored.
        assertEquals(before.replace("\"status\":\"0\"", "\"status\":\"2\""), row("rim_expense", "expense_id", "B1").toString());
        assertEquals(new TreeSet<>(Arrays.asList("S1", "S2")), serials("B1"));
        // statusUpdate for an unknown bill returns 0002.
        assertEquals("0002", v1("statusUpdate", "{billId:'B7',bussinSysBillStatus:'2'}").getString("errorCode"));
    }

    @Test
    void billSaveKeepsAmountsCoverAndLog() throws Exception {
        JSONObject result = v1("billSave", "{billId:'B2',billNo:'BX002',billType:'er',needCoverNo:'1',"
                + "coverData:{coveNo:'C1',coveType:'1',base64:'JVBERi0xLjQ='},"
                + "invoiceData:[{serialNo:'S1',useAmount:'abc',extInfo:'x',deductionTaxAmount:3},{serialNo:'S2',useAmount:7}]}");
        // The cover number given in coverData is returned as the data.
        assertEquals("{\"coveNo\":\"C1\"}", result.getString("data"));
        DynamicObject s1 = row("rim_expense_relation", "serial_no", "S1");
        assertEquals(0, new BigDecimal("3").compareTo(s1.getBigDecimal("deduction_amount")));
        // The unparseable useAmount 'abc' leaves expense_amount null.
        assertNull(s1.get("expense_amount"));
        assertNull(s1.get("ext_info"));
        assertEquals(0, new BigDecimal("7").compareTo(row("rim_expense_relation", "serial_no", "S2").getBigDecimal("expense_amount")));
        DynamicObject cover = row("rim_expense_cover", "number", "C1");
        // Cover type '1' is stored as file type 1, and its Base64 content as the file.
        assertEquals(1L, cover.getLong("file_type"));
        assertEquals("%PDF-1.4", file(cover.getString("url")));
        assertEquals("BX002", row("rim_expense_log", "expense_id", "B2").getString("expense_num"));
        // 'PDF' maps to 1, 'jpg' to 2 and a missing type to 2; coverData is also accepted as an
        // array.
        String[][] types = {{"{coveNo:'C2',coveType:'PDF'}", "1"}, {"[{coveNo:'C3',coveType:'jpg'}]", "2"}, {"{coveNo:'C4'}", "2"}};
        for (String[] type : types) {
            v1("billSave", "{billId:'B3',coverData:" + type[0] + ",invoiceData:[]}");
            assertEquals(type[1], Store.rows("rim_expense_cover", new QFilter("expense_id", "=", "B3")).get(0).getString("file_type"));
        }
    }

    @Test
    void billSignSignsUnsignsAndValidates() {
        JSONObject result = v1("billSign", "{signType:'01',invoiceData:[{serialNo:'S1'},{serialNo:'S9'}]}");
        // The unknown S9 is listed under fail with code 0001, while S1 is still signed.
        assertEquals("0001", result.getString("errorCode"));
        assertEquals("[\"S9\"]", result.getJSONObject("data").getString("fail"));
        assertEquals("1", row("rim_invoice", "serial_no", "S1").getString("sign_status"));
        // Sign type 02 unsigns.
        assertEquals("0000", v1("billSign", "{signType:'02',invoiceData:[{serialNo:'S1'}]}").getString("errorCode"));
        assertEquals("0", row("rim_invoice", "serial_no", "S1").getString("sign_status"));

        JSONObject empty = v1("billSign", "{signType:'01',invoiceData:[]}");
        // An empty invoice list returns 0004, not 0002.
        assertEquals("0004|发票信息不能为空。", empty.getString("errorCode") + "|" + empty.getString("message"));
        List<String> many = new ArrayList<>();
        // 501 rows, one above the limit of 500.
        for (int i = 0; i < 501; i++) {
            many.add("{serialNo:'S1'}");
        }
        String[][] errors = {{"signType:'03'", "签收类型参数非法。"},
                {"invoiceData:[{fileDownUrl:'/a.pdf'}]", "文件类型不能为空。"},
                {"invoiceData:[{fileDownUrl:'/a.pdf',fileType:'3'}]", "文件类型非法（1-pdf，2-图片（png/jpg等），4-ofd）。"},
                {"billId:'a b'", "单据编号格式不正确(请输入长度为不超过50位的数字或字母)。"},
                {"invoiceData:[" + String.join(",", many) + "]", "发票信息不能超过 500 行。"}};
        for (String[] error : errors) {
            // When an error part also has invoiceData, that later key replaces the valid list in
            // the parsed object.
            JSONObject failed = v1("billSign", "{signType:'01',invoiceData:[{serialNo:'S1'}]," + error[0] + "}");
            assertEquals("0002|" + error[1], failed.getString("errorCode") + "|" + failed.getString("message"));
        }
    }

    @Test
    void deleteInvoiceRefusesUsedOnes() {
        call("v1", CREATE);
        // S3 is not on any bill, so it is deleted.
        assertEquals("0000", v1("deleteInvoice", "{serialNos:['S3']}").getString("errorCode"));
        assertNull(row("rim_invoice", "serial_no", "S3"));
        JSONObject used = v1("deleteInvoice", "{serialNos:['S1']}");
        // S1 is linked to B1, so it is kept and 0001 names it.
        assertEquals("0001|发票S1已被单据使用，不能删除。", used.getString("errorCode") + "|" + used.getString("message"));
        assertTrue(row("rim_invoice", "serial_no", "S1") != null);
        // An empty serial list returns 0101, and a message with no data returns 0004.
        assertEquals("0101", v1("deleteInvoice", "{serialNos:[]}").getString("errorCode"));
        assertEquals("0004", call("v1", "{messageType:'deleteInvoice'}").getString("errorCode"));
    }

    @Test
    void v2GivesSameDataAndStatus() {
        String data = call("v1", CREATE).getString("data");
        // v2 returns the same data as v1 with a boolean status.
        JSONObject result = call("v2", CREATE);
        assertEquals(true, result.getBoolean("status"));
        assertEquals(data, result.getString("data"));
        // A v2 failure carries status false with the same code and message as v1.
        JSONObject failed = call("v2", "{messageType:'billCreate',data:{bussinSysBillStatus:'3'}}");
        assertEquals("false|0002|参数系统单据状态数据错误。",
                failed.getString("status") + "|" + failed.getString("errorCode") + "|" + failed.getString("message"));
    }
}
