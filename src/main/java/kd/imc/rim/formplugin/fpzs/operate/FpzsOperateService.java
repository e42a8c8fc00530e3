/*
 * Base of the invoice-collection actions; subclasses must implement operate and may override
 * closedCallBack, which by default does nothing.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** An action of the invoice-collection page. */
public abstract class FpzsOperateService {
    protected AbstractFormPlugin plugin;

    public abstract void operate();

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
