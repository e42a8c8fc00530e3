/*
 * Handles the invoice-collection page. After data binding it keeps the page's opening parameters
 * as JSON in the page cache. Each toolbar click creates a new operate service, records it under a
 * fixed action id and calls its operate. A dialog close event looks that action id up in the same
 * map. The map belongs to this plugin instance, and a close event whose action id was never run
 * here is ignored.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.fpzs.operate.AttachListOperateService;
import kd.imc.rim.formplugin.fpzs.operate.AttachUploadOperateService;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import kd.imc.rim.formplugin.fpzs.operate.InvoiceEnterOperateService;
import kd.imc.rim.formplugin.fpzs.operate.InvoiceListOperateService;
import kd.imc.rim.formplugin.fpzs.operate.OverseaInvoiceEnterOperateService;
import kd.imc.rim.formplugin.fpzs.operate.QrCodeOperateService;
import kd.imc.rim.formplugin.fpzs.operate.ScanGunOperateService;

/** The invoice-collection page; a closed dialog goes back to the service that opened it (by action id). */
public class FpzsMainPlugin extends AbstractFormPlugin {
    /**
     * Holds the latest service for each action id; a second click on the same button replaces the
     * earlier entry, so only the newest service gets the callback.
     */
    private final Map<String, FpzsOperateService> services = new HashMap<>();

    @Override
    public void afterBindData(EventObject e) {
        // Written after binding so the custom parameters remain in the page cache, under
        // FpzsMainService.PARAM_CACHE, for later requests of this page.
        getPageCache().put(FpzsMainService.PARAM_CACHE,
                JSONObject.toJSONString(getView().getFormShowParameter().getCustomParams()));
    }

    @Override
    public void registerListener(EventObject e) {
        // Each key here has a matching case in click; a key added here without a case does nothing
        // when clicked.
        addClickListeners("operate_attach_list", "operate_attach_upload", "operate_invoice_enter",
                "operate_oversea_enter", "operate_person_invoice", "operate_company_invoice", "operate_qrcode",
                "operate_scan_gun");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "operate_attach_list":
                run("rim_fpzs_attach_list", new AttachListOperateService(this));
                break;
            case "operate_attach_upload":
                run("rim_attach_upload", new AttachUploadOperateService(this));
                break;
            case "operate_invoice_enter":
                run("rim_inv_collect_enter", new InvoiceEnterOperateService(this));
                break;
            case "operate_oversea_enter":
                run("rim_inv_oversea_enter", new OverseaInvoiceEnterOperateService(this));
                break;
            // Both invoice-list buttons share one action id and service class, and the clicked key
            // is passed to the service.
            case "operate_person_invoice":
            case "operate_company_invoice":
                run("rim_fpzs_company_invoice", new InvoiceListOperateService(this, key));
                break;
            case "operate_qrcode":
                run("rim_fpzs_qrcode", new QrCodeOperateService(this));
                break;
            case "operate_scan_gun":
                run("rim_san_gun", new ScanGunOperateService(this));
                break;
            // Keys without a case are ignored.
            default:
        }
    }

    /**
     * The service is recorded before operate runs, so a dialog it opens is already mapped when it
     * closes.
     */
    private void run(String actionId, FpzsOperateService service) {
        services.put(actionId, service);
        service.operate();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        FpzsOperateService service = services.get(e.getActionId());
        // A close event for an action id never started here is dropped.
        if (service != null) {
            service.closedCallBack(e);
        }
    }
}
