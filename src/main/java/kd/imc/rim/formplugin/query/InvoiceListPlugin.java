/*
 * Turns list toolbar clicks and dialog close events into operate services that
 * InvoiceOperateFactory builds from the key and the current org.
 */
package kd.imc.rim.formplugin.query;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/** The rim_invoice list: toolbar items run operate services; a closed dialog goes to the service of its action id. */
public class InvoiceListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(evt.getItemKey(),
                RequestContext.get().getOrgId(), this);
        // A null service means nothing runs.
        if (service != null) {
            service.operate();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A fresh service is built from the action id instead of reusing the one that ran operate,
        // so anything it needs must come from the view rather than from fields set during operate.
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(e.getActionId(),
                RequestContext.get().getOrgId(), this);
        if (service != null) {
            service.closedCallBack(e);
        }
    }
}
