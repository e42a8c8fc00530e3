/*
 * Opens the relay form over three invoices as user 10. Confirming without a chosen user is
 * refused. Once a user is chosen, user 10's collector entries move to that user and other entries
 * stay.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.host.Store;

class InvoiceRelayMbPluginTest {

    private static String step(Runner r, String step) {
        return r.step(JSONObject.parseObject(step)).toString();
    }

    private static String users(long invoice) {
        // Lists each collector entry's user id in entry order; an entry with no collector shows as
        // 0.
        return Store.find("rim_invoice", invoice).getDynamicObjectCollection("collect_user_entry").stream()
                .map(e -> e.getLong("collect_user")).collect(Collectors.toList()).toString();
    }

    @Test
    void theCurrentUsersEntriesGoToTheChosenUser() {
        Runner r = new Runner();
        r.load(JSONObject.parseObject("{context:{userId:'10'},data:{bos_user:[{id:10},{id:11},{id:12}],"
                + "rim_invoice:[{id:1,collect_user_entry:[{collect_user:10},{collect_user:11}]},"
                + "{id:2,collect_user_entry:[{collect_user:11}]},{id:3,collect_user_entry:[{},{collect_user:10}]}]}}"));
        step(r, "{open:'rim_invoice_relay',params:{ids:[1,2,3]}}");
        assertTrue(step(r, "{click:'ok_btn'}").contains("请先选择指派人员"));
        step(r, "{set:'relay_user',value:12}");
        String out = step(r, "{click:'ok_btn'}");
        // Two of the three invoices, 1 and 3, hold an entry for user 10; invoice 2 does not.
        assertTrue(out.contains("指派成功[2]条") && out.contains("\"data\":\"success\"") && out.contains("close"), out);
        // User 10's entry becomes 12 in place, keeping 11 after it.
        assertEquals("[12, 11]", users(1L));
        // an entry without a collector does not stop the invoice's later entries
        assertEquals("[0, 12]", users(3L));
        step(r, "{open:'rim_invoice_relay',params:{ids:[2]}}");
        step(r, "{set:'relay_user',value:12}");
        out = step(r, "{click:'ok_btn'}");
        // Invoice 2 alone has no entry for user 10, so nothing is assigned and no data is
        // returned.
        assertTrue(out.contains("指派失败") && !out.contains("returnData"), out);
        assertEquals("[11]", users(2L));
    }
}
