/*
 * Tests the download-setup bill. The first test seeds three caches, then runs one script: open the
 * form, toggle the tips panel, open the taxpayer-org picker, fill two rows and the options, save
 * without and then with the check choice, change a tax number and save again. It then checks the
 * printed bill, the apply-log rows, the requests the cloud server received, and that the caches
 * were cleared. The second test checks that the org picker's filter follows the user's permission
 * item.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.CloudServer;
import kd.bos.host.Runner;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

class DownInitBillPluginTest {
    /**
     * Cache keys built from org 100 and tax number TAXA. Each is seeded before the run and must be
     * null afterwards, which shows the saves remove them.
     */
    private static final String[] CACHES = {"down_check_config_key100", "down_org_taxno_keyTAXA", "down_file_taxno_keyTAXA"};

    /**
     * The output of a step as one string, for substring checks.
     */
    static String out(JSONArray lines, int step) {
        return lines.getJSONObject(step).getString("out");
    }

    @Test
    void setupBillAppliesPerMonthAndAcceptedTypeThenOnlyNewTaxNos() {
        for (String key : CACHES) {
            CacheHelper.put(key, "old", 600);
        }
        JSONArray lines = Runner.run(JSONObject.parseObject("{context:{orgId:100,userId:'10',cloud:true},data:{"
                + "bos_org:[{id:100},{id:101},{id:102}],rim_enterprise_info:[{org:100,name:'A Co',tax_no:'TAXA'},"
                + "{org:101,name:'B Co',tax_no:'TAXB'}],perm_user_item:[{user:10,entity:'rim_down_init',"
                + "perm_item:'47150e89000000ac'}],perm_user_org:[{user:10,org:100}]},steps:[{open:'rim_down_init'},"
                + "{click:'openflex'},{f7:'taxpayer_org'},{set:'taxpayer_org',value:100,row:0},"
                + "{set:'taxpayer_org',value:101,row:1},{set:'taxpayer_org',value:102,row:1},"
                + "{set:'output_download',value:',1,3,'},{set:'invoice_type',value:',1,2,5,'},{set:'usestate',value:true},"
                + "{operation:'save'},{set:'is_check',value:'1'},{operation:'save'},{wait:5000},"
                + "{set:'taxpayer_tax_no',value:'TAXC',row:1},{operation:'save'},{wait:5000}],"
                + "print:['rim_down_init','rim_down_apply_log']}"));
        // Clicking openflex shows the tips text and the close button.
        assertTrue(out(lines, 1).contains("\"visible\":true,\"keys\":[\"text_tips\",\"closeflex\"]"));
        // Without a cloud-side filter, the picker is limited to the orgs linked to the user in
        // perm_user_org, here only 100.
        assertTrue(out(lines, 2).contains("id in [100]"));
        // Step 6 puts org 102, which has no enterprise info row, on row 1, and its output contains
        // mustInput.
        assertTrue(out(lines, 6).contains("mustInput"));
        // The first save, at step 9, is refused because "is_check" is not yet chosen, and the
        // operation reports done false.
        assertTrue(out(lines, 9).contains("请选择\\\"进项状态更新是否查验\\\"。") && out(lines, 9).contains("\"done\":false"));
        // Step 16, the last wait, carries the printed entities.
        JSONObject print = lines.getJSONObject(16).getJSONObject("print");
        JSONObject bill = print.getJSONArray("rim_down_init").getJSONObject(0);
        assertEquals(100L, bill.getLongValue("org"));
        // The bill number is FPYDW plus today's date, and its start date is twelve months before
        // today.
        assertTrue(bill.getString("number").startsWith("FPYDW" + DateUtils.format(new Date(), "yyyyMMdd")));
        assertTrue(bill.getString("begin").startsWith(DateUtils.format(DateUtils.addMonth(new Date(), -12), "yyyy-MM-dd")));
        assertEquals("5;10;15;20;26", bill.getString("down_frequency"));
        JSONArray rows = bill.getJSONArray("userorg");
        assertEquals("A Co/TAXA", rows.getJSONObject(0).getString("taxpayer_name") + "/" + rows.getJSONObject(0).getString("taxpayer_tax_no"));
        // Row 1 holds org 102, which has no enterprise info, so it gets no taxpayer name.
        assertNull(rows.getJSONObject(1).getString("taxpayer_name"));
        // 13 month groups x the accepted pairs (1,1) (1,2) (3,2); TAXC only on the second save, the empty tax number never
        Map<String, Integer> counts = new TreeMap<>();
        // Each log is counted under tax number + download type + invoice type + apply status; for
        // example TAXA, 1, 2, status 1 gives TAXA121.
        for (Object row : print.getJSONArray("rim_down_apply_log")) {
            JSONObject log = (JSONObject) row;
            counts.merge(log.getString("tax_no") + log.getString("output_download") + log.getString("invoice_type")
                    + log.getString("apply_status"), 1, Integer::sum);
        }
        // Six keys of 13 logs each give the 78 requests checked next.
        assertEquals("{TAXA111=13, TAXA121=13, TAXA321=13, TAXC111=13, TAXC121=13, TAXC321=13}", counts.toString());
        assertEquals(78, CloudServer.RECEIVED.size());
        for (String key : CACHES) {
            assertNull(CacheHelper.get(key));
        }
    }

    @Test
    void taxpayerOrgF7FilterFollowsPermission() {
        String script = "{context:{orgId:100,userId:'10'},data:{perm_user_item:[%s]},steps:[{open:'rim_down_init'},{f7:'taxpayer_org'}]}";
        // Without the permission item the picker filter is "id in []" and matches nothing; with
        // it, no filter is applied.
        assertTrue(out(Runner.run(JSONObject.parseObject(String.format(script, ""))), 1).contains("id in []"));
        assertTrue(out(Runner.run(JSONObject.parseObject(String.format(script,
                "{user:10,entity:'rim_down_init',perm_item:'47150e89000000ac'}"))), 1).contains("\"filters\":[]"));
    }
}
