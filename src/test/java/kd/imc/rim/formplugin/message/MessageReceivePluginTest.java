/*
 * Runs one scripted api step with an unrecognised messageType and checks that the result reports
 * failure with error code 0002 and the message-type error text.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class MessageReceivePluginTest {

    static JSONObject result(String script, int step) {
        JSONArray lines = Runner.run(JSONObject.parseObject(script));
        // Reads the result object of the given step's first output, so that step must have written
        // at least one output.
        return lines.getJSONObject(step).getJSONArray("out").getJSONObject(0).getJSONObject("result");
    }

    @Test
    void unknownMessageTypeIsParamError() {
        JSONObject result = result("{steps:[{api:'v1',params:{messageType:'nope',data:{}}}]}", 0);
        assertEquals(false, result.getBoolean("success"));
        assertEquals("0002", result.getString("errorCode"));
        assertEquals("msgType参数错误", result.getString("message"));
    }
}
