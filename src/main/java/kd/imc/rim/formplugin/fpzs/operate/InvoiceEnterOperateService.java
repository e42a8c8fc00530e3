/*
 * Opens the manual invoice entry form modally, seeded with the business parameters built for this
 * page under the PC input collect type. When the page cache holds fpzs_param_cache JSON, its
 * resource is written into those parameters, taking sourceSys first and resource when sourceSys is
 * empty. The parameters reach the form as one JSON string under businessParam, next to the
 * restricted-entry event code.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票录入操作
 */
public class InvoiceEnterOperateService extends FpzsOperateService {

    public InvoiceEnterOperateService(AbstractFormPlugin plugin){
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_enter");
        JSONObject businessParam = FpzsMainService.getBusinessParam(plugin.getView().getPageId(), CollectTypeEnum.PC_INPUT.getCode());
        // With no cached JSON, resource stays as getBusinessParam produced it.
        String jsonStr = new PageCache(plugin.getView().getPageId()).get("fpzs_param_cache");
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSONObject.parseObject(jsonStr);
            String sourceSys = paramObj.getString("sourceSys");
            if (!StringUtils.isEmpty(sourceSys)) {
                businessParam.put("resource", sourceSys);
            } else {
                // Falls back to resource; if that key is also absent, getString yields null and
                // null is stored.
                businessParam.put("resource", paramObj.getString("resource"));
            }
        }
        Map<String, Object> customParams = new HashMap<>(1);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        // Serialised only after the resource override, so the form sees the final resource value.
        customParams.put("businessParam", businessParam.toJSONString());
        param.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_inv_collect_enter");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    /**
     * Closing the entry form has no effect here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
