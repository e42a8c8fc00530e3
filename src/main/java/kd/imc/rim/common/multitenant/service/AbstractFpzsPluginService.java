package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

public class AbstractFpzsPluginService {

    public static AbstractFpzsPluginService newInstance() {
        return new AbstractFpzsPluginService();
    }

    /** {rim_fpzs: settings group rim_fpzs, aws_config: settings group aws (none without client_id)}. */
    public JSONObject getFpzsConfig(Long orgId) {
        JSONObject fpzs = new JSONObject();
        for (String key : new String[]{"env", "type", "url", "api_url"}) {
            fpzs.put(key, ImcConfigUtil.getValue("rim_fpzs", key));
        }
        JSONObject result = new JSONObject();
        result.put("rim_fpzs", fpzs);
        String clientId = ImcConfigUtil.getValue("aws", "client_id");
        if (StringUtils.isNotEmpty(clientId)) {
            JSONObject aws = new JSONObject();
            aws.put("client_id", clientId);
            aws.put("client_secret", ImcConfigUtil.getValue("aws", "client_secret"));
            result.put("aws_config", aws);
        }
        return result;
    }
}
