/*
 * Works buyer by buyer. Each map entry is one cloud request carrying that buyer's invoice array,
 * and only after the cloud accepts it are log rows written for that buyer's invoices, with one
 * save per invoice. A refusal stops the loop at once, so buyers earlier in map order keep their
 * log rows and later buyers are never sent.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * Applies to the cloud for invoices' tax bureau files, per buyer (tax number, the name on its first invoice, its
 * digital account); logs rim_file_down_log rows (down_status 0). The first refused buyer's answer is returned.
 */
public class RpaFileDownApplyService {

    /**
     * Map keys are buyer tax numbers and values are that buyer's invoice objects. Each array needs
     * at least one element, because the buyer name is read from element 0.
     */
    public JSONObject applyTaxFile(Map<String, JSONArray> applyFiles) {
        JSONObject result = new JSONObject();
        // Returned only when every buyer is accepted; an empty map gives this success result
        // without any cloud call.
        result.put("errcode", ErrorType.SUCCESS.getCode());
        for (Map.Entry<String, JSONArray> buyer : applyFiles.entrySet()) {
            JSONObject body = new JSONObject();
            body.put("taxNo", buyer.getKey());
            body.put("buyerName", buyer.getValue().getJSONObject(0).getString("buyerName"));
            body.put("account", AllEleAuthUtil.getAllEaccount(buyer.getKey()));
            body.put("invoices", buyer.getValue());
            JSONObject answer = AwsFpyService.newInstance().post("/rpa/file/apply", body);
            if (!ResultContant.isSuccess(answer)) {
                return answer;
            }
            // Elements must be JSONObjects, since each is cast to read invoiceNo.
            for (Object invoice : buyer.getValue()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_file_down_log");
                row.set("invoice_no", ((JSONObject) invoice).getString("invoiceNo"));
                row.set("buyer_tax_no", buyer.getKey());
                row.set("down_status", "0");
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        return result;
    }
}
