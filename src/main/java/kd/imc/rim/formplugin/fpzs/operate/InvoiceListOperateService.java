/*
 * Opens an invoice list modally in one of two modes chosen by listType. operate_person_invoice
 * gives a personal list with the isPerson flag and a positive rim_user; any other value gives a
 * company list scoped by orgId. Both modes forward a positive operate user id, the listType itself
 * and the restricted-entry event code. The multi-tenant flag picks the form id, but the close
 * callback id is rim_fpzs_company_invoice in both cases.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票列表操作
 */
public class InvoiceListOperateService extends FpzsOperateService {

    /**
     * Mode selector supplied by the caller and forwarded unchanged; only the exact string
     * operate_person_invoice selects the personal mode.
     */
    private String listType;

    public InvoiceListOperateService(AbstractFormPlugin plugin, String listType) {
        this.plugin = plugin;
        this.listType = listType;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // The company caption is the default and is replaced only in the personal branch.
        param.setCaption(ResManager.loadKDString("企业票夹", "InvoiceListOperateService_0", "imc-rim-formplugin"));
        Map<String, Object> map = FpzsMainService.getCustomParam(plugin);
        if ("operate_person_invoice".equals(listType)) {
            param.setCaption(ResManager.loadKDString("个人票夹", "InvoiceListOperateService_1", "imc-rim-formplugin"));
            Long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
            customParams.put("isPerson", "1");
            if (rimUser > 0L) {
                customParams.put("rim_user", rimUser);
            }
        } else {
            // Copied as it is, so a missing orgId is sent as a null value.
            customParams.put("orgId", map.get("orgId"));
        }
        // As with rim_user, zero or negative ids are dropped.
        Long operateUser = BigDecimalUtil.transDecimal(map.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (operateUser > 0L) {
            customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, operateUser);
        }
        customParams.put("listType", listType);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (new MultiTenantService().isMultiTenant()) {// 判断是否是多租户
            param.setFormId("rim_fpzs_ct_invoice_list");
        } else {
            param.setFormId("rim_fpzs_company_invoice");
        }
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_fpzs_company_invoice");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
