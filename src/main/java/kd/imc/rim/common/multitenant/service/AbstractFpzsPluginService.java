package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

public class AbstractFpzsPluginService {

    public static AbstractFpzsPluginService newInstance() {
        return new AbstractFpzsPluginService();
    }

    /**
     * {rim_fpzs: the socket settings (group rim_fpzs: env, type, url, api_url), aws_config: the invoice cloud's
     * client (group aws: client_id, client_secret)}; each is left out when none of its settings is set.
     */
    public JSONObject getFpzsConfig(Long orgId) {
        JSONObject result = new JSONObject();
        result.put("rim_fpzs", settings("rim_fpzs", "env", "type", "url", "api_url"));
        result.put("aws_config", settings("aws", "client_id", "client_secret"));
        return result;
    }

    private static JSONObject settings(String group, String... keys) {
        JSONObject values = new JSONObject();
        for (String key : keys) {
            String value = ImcConfigUtil.getValue(group, key);
            // Unset or empty settings are left out, so values holds only keys that have a value.
            if (StringUtils.isNotEmpty(value)) {
                values.put(key, value);
            }
        }
        // Null rather than an empty object when no key of the group is set.
        return values.isEmpty() ? null : values;
    }
}
