/*
 * Opens the invoice list as a child of rim_fpzs_main. Checks that an unknown toolbar item writes
 * no output, while close sends one close event to the parent form.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class InvoiceListPluginTest {

    @Test
    void closeClosesTheParentAndAnUnknownItemDoesNothing() {
        JSONArray lines = Runner.run(JSONObject.parseObject("{steps:[{open:'rim_fpzs_main'},"
                + "{open:'rim_invoice',parent:true},{item:'no_such_item'},{item:'close'}]}"));
        // Step 2 is the unknown item.
        assertEquals(0, lines.getJSONObject(2).getJSONArray("out").size());
        JSONArray out = lines.getJSONObject(3).getJSONArray("out");
        assertEquals(1, out.size());
        assertEquals("rim_fpzs_main", out.getJSONObject(0).getString("form"));
        assertEquals("close", out.getJSONObject(0).getString("event"));
    }
}
