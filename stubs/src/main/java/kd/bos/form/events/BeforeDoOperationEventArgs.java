// Stand-in for the host platform's before-operation event (kd.bos); not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** The source is the FormOperate; a plug-in cancels the operation with setCancel(true). */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
