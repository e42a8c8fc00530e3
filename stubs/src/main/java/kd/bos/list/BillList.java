// Stand-in for the host platform's bill list control (kd.bos); not the platform's code.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.ListView;

/** The list grid of a list page; its selection is the page's selection. */
public class BillList extends kd.bos.form.control.Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) view).current;
    }

    public void clearSelection() {
        ((ListView) view).getSelectedRows().clear();
    }

    public void refresh() {
        view.log("refresh", "control", key);
    }
}
