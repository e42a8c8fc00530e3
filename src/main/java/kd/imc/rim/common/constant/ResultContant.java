/*
 * Treats a cloud answer as successful only when it is non-null and its errcode is 0000.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

public class ResultContant {
    public static boolean isSuccess(JSONObject result) {
        return result != null && ErrorType.SUCCESS.getCode().equals(result.getString("errcode"));
    }
}
