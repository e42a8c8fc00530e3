/*
 * Sets up a socket channel for QR-code invoice collection, then opens the QR-code dialog modally
 * with the link key that names that channel. operate resolves the organisation and reads
 * qrcode_type from that organisation's config for the bill type. Value 2 selects the weixin route
 * through startAwsWebSocket; anything else selects the cloudhub route through startErpWebSocket.
 * Both routes keep their state in the plugin's page cache, so repeating the operation on one page
 * reuses the link key instead of starting the channel again. If the weixin route finds no
 * interface config, it shows an error and opens no dialog.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 二维码操作
 */
public class QrCodeOperateService extends FpzsOperateService {

    public QrCodeOperateService(AbstractFormPlugin plugin){
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        String pageId = this.plugin.getView().getPageId();
        Map<String, Object> custparam = FpzsMainService.getCustomParam(pageId);
        String billType = (String) custparam.get("billType");
        RequestContext request = RequestContext.get();
        // The request org is the default; a positive orgId from the page overrides it, while 0 or
        // a missing value keeps the request org.
        Long orgId = request.getOrgId();

        long org = BigDecimalUtil.transDecimal(custparam.get("orgId")).longValue();
        if (org > 0L) {
            orgId = org;
        }

        // 默认为云枢服务端轮询
        String qrType = "cloudhub";
        // A missing config object, or any qrcode_type other than "2", keeps the cloudhub default.
        DynamicObject configObj = FpzsMainService.getConfigObj(billType, orgId);
        if (null != configObj) {
            String qrcodeType = configObj.getString("qrcode_type");
            if ("2".equals(qrcodeType)) {
                qrType = "weixin";
            }
        }

        String linkKey = null;
        String sourceType = "cloudhub";
        if ("cloudhub".equals(qrType)) {
            // The key is derived from the page id, so each page gets its own key and a repeat call
            // hits the same cache flag in startErpWebSocket.
            linkKey = "fpzs" + pageId;
            this.startErpWebSocket(linkKey);
        } else {
            JSONObject socketResult = this.startAwsWebSocket(orgId);
            // A null result means the error notification has already been shown, so operate stops
            // before any dialog is built.
            if (socketResult == null){
                return;
            }
            sourceType = socketResult.getString("sourceType");
            linkKey = socketResult.getString("linkKey");
        }

        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("linkKey", linkKey);
        customParams.put("sourceType", sourceType);
        customParams.put("fpzsPageId", pageId);
        customParams.put("qrcodeType", qrType);

        // The dialog receives the resolved org, which is not necessarily the request org.
        customParams.put("orgId", orgId);

        // 受限入口标识
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_qrcode");

        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, "rim_fpzs_qrcode");
        param.setCloseCallBack(closeCallBack);
        this.plugin.getView().showForm(param);
    }

    /**
     * 开启AWS二维码扫描
     */
    public JSONObject startAwsWebSocket(Long orgId){

        // The returned object carries sourceType and linkKey back to operate. sourceType starts as
        // socket and is replaced by any non-empty type from the rim_fpzs config.
        JSONObject result = new JSONObject();
        String sourceType = "socket";
        // A key already cached under linkkey means an earlier call set up the channel, so the else
        // branch only recomputes sourceType.
        String linkKey = this.plugin.getPageCache().get("linkkey");
        RequestContext request = RequestContext.get();
        AbstractFpzsPluginService pluginService = AbstractFpzsPluginService.newInstance();
        JSONObject fpzsAllConfig = pluginService.getFpzsConfig(orgId);
        JSONObject fpzsConfig = fpzsAllConfig.getJSONObject("rim_fpzs");
        if (linkKey == null) {
            linkKey = UUID.randomUUID();
            AwsFpyService service = AwsFpyService.newInstance();
            JSONObject config = fpzsAllConfig.getJSONObject("aws_config");
            // The key is cached only after this check passes, so a failed attempt leaves no key
            // behind and the next call tries again.
            if (null == config) {
                this.plugin.getView().showErrorNotification(ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "QrCodeOperateService_0",
                        "imc-rim-formplugin"));
                return null;
            }
            // 保存联接参数
            this.plugin.getPageCache().put("linkkey", linkKey);
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature is the MD5 hex of client_id, client_secret and timestamp joined in
            // that order; Java string concatenation turns a null part into the text null.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
            CustomControl control = plugin.getControl("custom_socket");
            JSONObject map = new JSONObject();
            // env is first derived from the service base URL and is test when neither host pattern
            // matches; a non-empty env in the rim_fpzs config then overrides it.
            String env = this.getEnvByUrl(service.getBaseUrl());
            if (env != null)
                map.put("env", env);
            else
                map.put("env", "test");
            map.put("sourceType", "socket");
            if (fpzsConfig != null) {
                env = fpzsConfig.getString("env");
                if (StringUtils.isNotEmpty(env))
                    map.put("env", env);
                String type = fpzsConfig.getString("type");
                if (StringUtils.isNotEmpty(type)) {
                    sourceType = type;
                    map.put("sourceType", type);
                }
                // A missing url or api_url is sent as an empty string instead of null.
                map.put("socketUrl", StringUtils.trimToEmpty(fpzsConfig.getString("url")));
                map.put("apiUrl", StringUtils.trimToEmpty(fpzsConfig.getString("api_url")));
            }
            // serverPolling uses the ERP socket under the key with pc appended, which is cached
            // separately from the plain key. Other types push the open request in the map to the
            // custom_socket control.
            if("serverPolling".equals(sourceType)) {
                this.startErpWebSocket(linkKey + "pc");
            }else {
                map.put("operate", "open");
                map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
                // Long.parseLong throws NumberFormatException if the request's user id is not
                // numeric.
                map.put("eid", Long.parseLong(request.getUserId()));
                map.put("qrcodeType", "weixin");
                map.put("client_id", config.getString("client_id"));
                map.put("sign", sign);
                map.put("timestamp", timestamp);
                map.put("linkKey", linkKey);
                control.setData(map);
            }
        }else{
            if (fpzsConfig != null) {
                String type = fpzsConfig.getString("type");
                if (StringUtils.isNotEmpty(type)) {
                    sourceType = type;
                }
            }
        }

        result.put("sourceType", sourceType);
        result.put("linkKey", linkKey);
        return result;
    }

    public String getEnvByUrl(String url){
        if(url != null){
            if(url.indexOf("api.piaozone.com") > 0 ){
                return "prod";
            }else if(url.indexOf("api-dev.piaozone.com") > 0 || url.indexOf("api-sit.piaozone.com") > 0){
                return "test";
            }
        }
        return null;
    }

    /**
     * ERP二维码服务
     */
    private void startErpWebSocket(String linkKey) {
        // The flag stored under the link key itself ensures that only the first call for a given
        // key starts the socket on custom_socket.
        IPageCache pageCache = this.plugin.getPageCache();
        String flag = pageCache.get(linkKey);
        if (flag == null) {
            CustomControl control = this.plugin.getControl("custom_socket");
            ScannerService.startWebSocket(control, linkKey);
            pageCache.put(linkKey, "1");
        }
    }
}
