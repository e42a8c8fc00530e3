// Stand-in for the host platform's query service: flat rows with the asked fields, read from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.rows(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Sorts by the first word only, descending if the second word is desc; the platform's
            // orderBy accepts several comma-separated fields.
            String[] order = orderBy.trim().split("\\s+");
            boolean desc = order.length > 1 && "desc".equalsIgnoreCase(order[1]);
            rows.sort((a, b) -> {
                Object va = a.get(order[0]);
                Object vb = b.get(order[0]);
                @SuppressWarnings({"unchecked", "rawtypes"})
                int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : ((Comparable) va).compareTo(vb);
                return desc ? -c : c;
            });
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectType flat = new DynamicObjectType(entity, null);
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(flat);
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (!name.isEmpty()) {
                    List<Object> values = new QFilter(name, "=", null).reach(row);
                    // Only the first reached value is kept, so an entry field gives one row per
                    // bill, not one per entry row as on the platform.
                    out.getValues().put(name, values.isEmpty() ? null : values.get(0));
                }
            }
            result.add(out);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.rows(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, limit)) {
            pks.add(row.get("id"));
        }
        return pks;
    }
}
