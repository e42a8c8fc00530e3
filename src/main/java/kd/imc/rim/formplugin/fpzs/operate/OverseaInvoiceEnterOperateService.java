/*
 * Opens the overseas invoice entry form modally, using the same parameter building as manual
 * entry. It starts from the business parameters for the PC input collect type, and the page's
 * fpzs_param_cache JSON overrides resource with sourceSys or, failing that, resource. The
 * parameters go to the form as a JSON string under businessParam, next to the restricted-entry
 * event code. The close is reported back to the plugin under rim_inv_oversea_enter.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

import org.apache.commons.lang3.StringUtils;

public class OverseaInvoiceEnterOperateService extends FpzsOperateService {

    public OverseaInvoiceEnterOperateService(AbstractFormPlugin plugin){
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_oversea_enter");
        JSONObject businessParam = FpzsMainService.getBusinessParam(plugin.getView().getPageId(), CollectTypeEnum.PC_INPUT.getCode());
        String jsonStr = new PageCache(plugin.getView().getPageId()).get("fpzs_param_cache");
        // With no cached JSON, the resource set by getBusinessParam is kept.
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSONObject.parseObject(jsonStr);
            String sourceSys = paramObj.getString("sourceSys");
            if (!StringUtils.isEmpty(sourceSys)) {
                businessParam.put("resource", sourceSys);
            } else {
                businessParam.put("resource", paramObj.getString("resource"));
            }
        }
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("businessParam", businessParam.toJSONString());
        // The event code goes into the outer map, not into the serialised businessParam.
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        param.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_inv_oversea_enter");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }
}
