/*
 * Opens the attachment-collection list as a dialog from the calling plugin, passing the
 * restricted-entry event code for the calling page and, when it is positive, the current rim_user.
 * The multi-tenant check picks which form id goes first to ViewUtil.openDialog. The other
 * identifier is the same in both cases.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 附件归集操作
 */
public class AttachListOperateService extends FpzsOperateService {

    public AttachListOperateService(AbstractFormPlugin plugin){
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = new HashMap<>(8);
        Map<String, Object> map = FpzsMainService.getCustomParam(plugin);
        // A missing, zero or negative rim_user is left out of the params instead of being sent as
        // that value.
        long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
        if (rimUser > 0L) {
            customParams.put("rim_user", rimUser);
        }
        // 受限入口标识
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        if (new MultiTenantService().isMultiTenant()) {
            ViewUtil.openDialog(plugin, customParams, "rim_fpzs_ct_attach_list", "rim_fpzs_attach_list");
        } else {
            ViewUtil.openDialog(plugin, customParams, "rim_fpzs_attach_list", "rim_fpzs_attach_list");
        }
    }
}
