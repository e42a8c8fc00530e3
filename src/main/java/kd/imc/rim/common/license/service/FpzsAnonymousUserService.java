package kd.imc.rim.common.license.service;

import java.util.Map;

import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

public class FpzsAnonymousUserService {
    /** Copies the page's restricted entry code (parameter eventCode), if any, into params. */
    public static void addEventCode(Map<String, Object> params, String pageId) {
        Object code = FpzsMainService.getCustomParam(pageId).get("eventCode");
        // A null code leaves params without the key instead of putting null.
        if (code != null) {
            params.put("eventCode", code);
        }
    }
}
