// Stand-in for the host platform's bill view; not the platform's code.
package kd.bos.host;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;

public class BillView extends View implements IBillView {
    @Override
    public void setBillStatus(BillOperationStatus status) {
        log("billStatus", "status", status.name());
    }
}
