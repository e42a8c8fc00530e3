package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;

public class ScannerService {

    /** Opens the socket channel of that link key on the page. */
    public static void startWebSocket(CustomControl control, String linkKey) {
        // A new data object on each call. sourceType is always cloudhub here.
        JSONObject data = new JSONObject();
        data.put("operate", "open");
        data.put("sourceType", "cloudhub");
        data.put("linkKey", linkKey);
        control.setData(data);
    }
}
