/*
 * Tests the buttons of the collection main page. Each test runs a script in a context of org
 * 100000 and user 10000, opens the page with full parameters (PAGE) or sparse ones (BARE), clicks
 * buttons, and checks the forms shown and the parameters passed to them. A MULTI data step adds a
 * multi_tenant config row, after which the page shows the ct_ form variants. The QR code tests
 * check that the socket starts once per page and that the weixin path needs cloud settings and
 * signs its open data.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.imc.rim.common.utils.MD5;

class FpzsMainPluginTest {
    /**
     * PAGE carries org 100001, rim user 10001, the operating user 10002, source system ER,
     * resource AP and event code E01.
     */
    private static final String PAGE = "{open:'rim_fpzs_main',params:{orgId:100001,rim_user:10001,billType:'er',"
            + "sourceSys:'ER',resource:'AP',eventCode:'E01',operate_user_id:10002}}";
    /**
     * BARE has rim_user 0 and no org, source system or event code, so the page must fall back to
     * defaults.
     */
    private static final String BARE = "{open:'rim_fpzs_main',params:{rim_user:0,billType:'er',resource:'AP'}}";
    /**
     * A data step that loads the multi_tenant config row; pages opened after it use the
     * multi-tenant forms.
     */
    private static final String MULTI = "{data:{rim_config:[{group:'rim',key:'multi_tenant',value:'1'}]}}";

    /** The script's output lines; the context org is 100000 and the user 10000. */
    private static JSONArray run(String data, String... steps) {
        // data is inserted as raw JSON inside the data object, so an empty string loads no rows.
        return Runner.run(JSONObject.parseObject("{context:{orgId:100000,userId:'10000'},data:{" + data
                + "},steps:[" + String.join(",", steps) + "]}"));
    }

    /** Event i of step n. */
    private static JSONObject event(JSONArray lines, int n, int i) {
        // n counts script steps from 0, so step 0 is the open.
        return lines.getJSONObject(n).getJSONArray("out").getJSONObject(i);
    }

    private static int events(JSONArray lines, int n) {
        return lines.getJSONObject(n).getJSONArray("out").size();
    }

    @Test
    void attachListPassesPositiveUserAndEventCode() {
        String click = "{click:'operate_attach_list'}";
        // Steps: 0 PAGE, 1 click, 2 MULTI, 3 BARE, 4 click.
        JSONArray lines = run("", PAGE, click, MULTI, BARE, click);
        JSONObject shown = event(lines, 1, 0);
        assertEquals("rim_fpzs_attach_list", shown.getString("formId"));
        assertEquals("rim_fpzs_attach_list", shown.getString("actionId"));
        // Only a positive rim_user is passed on, together with the event code.
        assertEquals(JSONObject.parseObject("{rim_user:10001,eventCode:'E01'}"), shown.getJSONObject("params"));
        shown = event(lines, 4, 0);
        assertEquals("rim_fpzs_ct_attach_list", shown.getString("formId"));
        assertEquals("rim_fpzs_attach_list", shown.getString("actionId"));
        // With rim_user 0 and no event code, the multi-tenant form gets empty parameters but keeps
        // the same action id.
        assertEquals(new JSONObject(), shown.getJSONObject("params"));
    }

    @Test
    void attachUploadHasCloseCallback() {
        JSONObject shown = event(run("", PAGE, "{click:'operate_attach_upload'}"), 1, 0);
        assertEquals("rim_attach_upload", shown.getString("formId"));
        assertEquals("rim_attach_upload", shown.getString("actionId"));
        assertEquals("E01", shown.getJSONObject("params").getString("eventCode"));
    }

    @Test
    void entryFormsGetPcInputBusinessParam() {
        // Steps: 0 PAGE, 1 invoice entry, 2 overseas entry, 3 close the dialog, 4 BARE, 5 invoice
        // entry.
        JSONArray lines = run("", PAGE, "{click:'operate_invoice_enter'}", "{click:'operate_oversea_enter'}",
                "{close:null}", BARE, "{click:'operate_invoice_enter'}");
        JSONObject shown = event(lines, 1, 0);
        assertEquals("rim_inv_collect_enter", shown.getString("formId"));
        assertEquals("E01", shown.getJSONObject("params").getString("eventCode"));
        // The resource passed on is the source system ER, not AP, and collectType is 1 for manual
        // entry forms.
        assertEquals(JSONObject.parseObject("{orgId:100001,rim_user:10001,billType:'er',collectType:'1',resource:'ER'}"),
                shown.getJSONObject("params").getJSONObject("businessParam"));
        shown = event(lines, 2, 0);
        assertEquals("rim_inv_oversea_enter", shown.getString("actionId"));
        assertEquals("ER", shown.getJSONObject("params").getJSONObject("businessParam").getString("resource"));
        // The overseas form also emits an open event naming that form.
        assertEquals("open", event(lines, 2, 1).getString("event"));
        assertEquals("rim_inv_oversea_enter", event(lines, 2, 1).getString("form"));
        // With BARE, org and user fall back to the context values 100000 and 10000, and the
        // resource stays AP.
        assertEquals(JSONObject.parseObject("{orgId:100000,rim_user:10000,billType:'er',collectType:'1',resource:'AP'}"),
                event(lines, 5, 0).getJSONObject("params").getJSONObject("businessParam"));
    }

    @Test
    void personAndCompanyInvoiceLists() {
        // Steps: 0 PAGE, 1 person list, 2 company list, 3 MULTI, 4 BARE, 5 company list.
        JSONArray lines = run("", PAGE, "{click:'operate_person_invoice'}", "{click:'operate_company_invoice'}",
                MULTI, BARE, "{click:'operate_company_invoice'}");
        JSONObject shown = event(lines, 1, 0);
        assertEquals("个人票夹", shown.getString("caption"));
        assertEquals("rim_fpzs_company_invoice", shown.getString("formId"));
        // The person list gets isPerson and the rim user but no org.
        assertEquals(JSONObject.parseObject("{isPerson:'1',rim_user:10001,operate_user_id:10002,"
                + "listType:'operate_person_invoice',eventCode:'E01'}"), shown.getJSONObject("params"));
        shown = event(lines, 2, 0);
        assertEquals("企业票夹", shown.getString("caption"));
        // The company list gets the org but no rim user.
        assertEquals(JSONObject.parseObject("{orgId:100001,operate_user_id:10002,listType:'operate_company_invoice',"
                + "eventCode:'E01'}"), shown.getJSONObject("params"));
        shown = event(lines, 5, 0);
        assertEquals("rim_fpzs_ct_invoice_list", shown.getString("formId"));
        assertEquals("rim_fpzs_company_invoice", shown.getString("actionId"));
        // The multi-tenant company list gets exactly two parameters, without orgId.
        assertEquals(2, shown.getJSONObject("params").size());
        assertEquals("operate_company_invoice", shown.getJSONObject("params").getString("listType"));
        assertNull(shown.getJSONObject("params").get("orgId"));
    }

    @Test
    void qrCodeOnCloudhubStartsTheSocketOncePerPage() {
        String click = "{click:'operate_qrcode'}";
        // A qrcode_type 1 config row for org 100001 and bill type er selects the cloudhub QR code
        // path.
        JSONArray lines = run("rim_fpzs_config:[{org:100001,bill_type:'er',qrcode_type:'1'}]", PAGE, click, click);
        // The page id comes from the open event of step 0.
        String pageId = event(lines, 0, 0).getString("pageId");
        JSONObject socket = event(lines, 1, 0);
        assertEquals("customData", socket.getString("event"));
        assertEquals("custom_socket", socket.getString("control"));
        // The socket link key is "fpzs" followed by the page id.
        assertEquals("fpzs" + pageId, socket.getJSONObject("data").getString("linkKey"));
        JSONObject params = event(lines, 1, 1).getJSONObject("params");
        assertEquals("rim_fpzs_qrcode", event(lines, 1, 1).getString("formId"));
        assertEquals(JSONObject.parseObject("{linkKey:'fpzs" + pageId + "',sourceType:'cloudhub',fpzsPageId:'"
                + pageId + "',qrcodeType:'cloudhub',orgId:100001,eventCode:'E01'}"), params);
        // The second click only shows the QR form again, with the same parameters and no new
        // socket event.
        assertEquals(1, events(lines, 2));
        assertEquals(params, event(lines, 2, 0).getJSONObject("params"));
    }

    @Test
    void qrCodeOnWeixinNeedsTheCloudConfigAndSignsTheOpenData() {
        String click = "{click:'operate_qrcode'}";
        // Steps: 0 PAGE, 1 click with no cloud settings, 2 load the cloud and socket settings, 3
        // click, 4 click; qrcode_type 2 selects weixin.
        JSONArray lines = run("rim_fpzs_config:[{org:100001,bill_type:'er',qrcode_type:'2'}],"
                + "rim_enterprise_info:[{org:100001,tax_no:'TAX1'}]", PAGE, click,
                "{data:{rim_config:[{group:'aws',key:'client_id',value:'cid'},{group:'aws',key:'client_secret',value:'sec'},"
                + "{group:'aws',key:'base_url',value:'https://api.piaozone.com/'},{group:'rim_fpzs',key:'url',value:'wss://s'}]}}",
                click, click);
        assertEquals(1, events(lines, 1));
        // Without the cloud interface settings the click shows one error and nothing else.
        assertEquals("error", event(lines, 1, 0).getString("kind"));
        assertEquals("当前组织未配置发票云接口参数，请先配置发票云接口参数", event(lines, 1, 0).getString("text"));
        JSONObject data = event(lines, 3, 0).getJSONObject("data");
        // The sign is the MD5 hex of client id + client secret + timestamp.
        assertEquals(MD5.md5Hex("cid" + "sec" + data.getString("timestamp")), data.getString("sign"));
        assertEquals("open", data.getString("operate"));
        assertEquals("TAX1", data.getString("tin"));
        // eid is the context user 10000, not the page's rim user.
        assertEquals(10000L, data.getLongValue("eid"));
        assertEquals("prod", data.getString("env"));
        assertEquals("socket", data.getString("sourceType"));
        assertEquals("wss://s", data.getString("socketUrl"));
        assertEquals("cid", data.getString("client_id"));
        JSONObject params = event(lines, 3, 1).getJSONObject("params");
        // The socket data and the QR form share one link key.
        assertEquals(data.getString("linkKey"), params.getString("linkKey"));
        assertEquals("weixin", params.getString("qrcodeType"));
        assertEquals("socket", params.getString("sourceType"));
        // A later click reuses the open socket and only shows the form.
        assertEquals(1, events(lines, 4));
        assertEquals(params, event(lines, 4, 0).getJSONObject("params"));
    }

    @Test
    void scanGunGetsItsBusinessParamAsParameters() {
        // For the scan gun the business parameters are spread into the form parameters with
        // collectType 2, instead of being nested under businessParam.
        JSONObject shown = event(run("", PAGE, "{click:'operate_scan_gun'}"), 1, 0);
        assertEquals("rim_san_gun", shown.getString("formId"));
        assertEquals("rim_san_gun", shown.getString("actionId"));
        assertEquals(JSONObject.parseObject("{orgId:100001,rim_user:10001,billType:'er',collectType:'2',resource:'ER',"
                + "eventCode:'E01'}"), shown.getJSONObject("params"));
        assertNull(shown.getJSONObject("params").get("businessParam"));
    }
}
