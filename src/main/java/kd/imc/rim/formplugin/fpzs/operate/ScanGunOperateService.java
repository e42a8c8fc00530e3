/*
 * Opens the scan-gun collection form modally, built from the business parameters for the PC
 * scan-gun collect type. As with the entry forms, the page's fpzs_param_cache JSON overrides
 * resource with sourceSys or, failing that, resource. Unlike them, the business parameter object
 * itself becomes the form's custom params, with the restricted-entry event code added, instead of
 * being wrapped as a JSON string.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫码枪扫码操作
 */
public class ScanGunOperateService extends FpzsOperateService {

    public ScanGunOperateService(AbstractFormPlugin plugin){
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_san_gun");
        JSONObject businessParam = FpzsMainService.getBusinessParam(plugin.getView().getPageId(), CollectTypeEnum.PC_SCAN_GUN.getCode());
        String jsonStr = new PageCache(plugin.getView().getPageId()).get("fpzs_param_cache");
        // With no cached JSON, resource keeps the value getBusinessParam set.
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSONObject.parseObject(jsonStr);
            String sourceSys = paramObj.getString("sourceSys");
            if (!StringUtils.isEmpty(sourceSys)) {
                businessParam.put("resource", sourceSys);
            } else {
                businessParam.put("resource", paramObj.getString("resource"));
            }
        }
        // fastjson's JSONObject implements Map, so the event code is written straight into
        // businessParam and becomes a top-level custom param beside the business fields.
        FpzsAnonymousUserService.addEventCode(businessParam, plugin.getView().getPageId());
        param.setCustomParams(businessParam);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_san_gun");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }
}
