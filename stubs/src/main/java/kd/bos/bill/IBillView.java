// Stand-in for the host platform's bill view interface (kd.bos); not the platform's code.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
