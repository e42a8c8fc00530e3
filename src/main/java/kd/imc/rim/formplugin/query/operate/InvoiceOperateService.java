package kd.imc.rim.formplugin.query.operate;

import kd.bos.context.RequestContext;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** An action of the invoice list; its type is the toolbar item key and permission item. */
public class InvoiceOperateService {
    protected String type;
    protected AbstractFormPlugin plugin;

    public void operate() {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /** Whether the current user holds this type's permission on rim_invoice in the current org. */
    public boolean checkPermission() {
        RequestContext context = RequestContext.get();
        // The type doubles as the permission item, checked on rim_invoice for the context's
        // current org.
        return PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), "rim_invoice", type);
    }
}
