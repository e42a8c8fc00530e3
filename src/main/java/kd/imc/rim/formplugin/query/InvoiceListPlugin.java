package kd.imc.rim.formplugin.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/** The rim_invoice list: toolbar items run operate services, which get back the dialogs they opened (else the
 * service of the dialog's action id). */
public class InvoiceListPlugin extends AbstractListPlugin {
    private final Map<String, InvoiceOperateService> services = new HashMap<>();

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(key, RequestContext.get().getOrgId(), this);
        if (service != null) {
            services.put(key, service);
            service.operate();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        InvoiceOperateService service = services.containsKey(e.getActionId()) ? services.get(e.getActionId())
                : InvoiceOperateFactory.newInstance(e.getActionId(), RequestContext.get().getOrgId(), this);
        if (service != null) {
            service.closedCallBack(e);
        }
    }
}
