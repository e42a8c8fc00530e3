// Stand-in for the host platform's list view; not the platform's code.
package kd.bos.host;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;

/** A list page: its rows are the store's rows of its entity; the user's selection and current row. */
public class ListView extends View implements IListView {
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    public ListSelectedRow current;

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    /** The user selects these rows (ids); the last becomes the current row. */
    public void select(Iterable<?> ids) {
        selection.clear();
        for (Object id : ids) {
            current = new ListSelectedRow(Long.valueOf(id.toString()));
            selection.add(current);
        }
    }
}
