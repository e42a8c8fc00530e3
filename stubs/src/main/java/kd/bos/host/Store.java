// Stand-in for the host platform's database: rows per entity, kept in memory.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Copies of the rows of an entity that match every filter. */
    public static synchronized List<DynamicObject> rows(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.test(row));
            }
            if (match) {
                result.add(row.copy());
            }
        }
        return result;
    }

    /** A copy of one row by id, or null. */
    public static synchronized DynamicObject find(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : row.copy();
    }

    /** Stores a copy of the row (its root when it is an entry row); new rows and entry rows get ids. */
    public static synchronized DynamicObject put(DynamicObject row) {
        while (row.getParent() != null) {
            row = row.getParent();
        }
        assignIds(row);
        table(row.getDataEntityType().getName()).put((Long) row.getPkValue(), row.copy());
        return row;
    }

    private static void assignIds(DynamicObject row) {
        Object id = row.getPkValue();
        if (!(id instanceof Long) || (Long) id == 0L) {
            row.set("id", id instanceof Number && ((Number) id).longValue() != 0L
                    ? ((Number) id).longValue() : IDS.incrementAndGet());
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    assignIds(entryRow);
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> gone = rows(entity, filters);
        gone.forEach(row -> table(entity).remove((Long) row.getPkValue()));
        return gone.size();
    }

    /** Loads a row given as JSON (entries as arrays of objects). */
    public static DynamicObject put(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        json.forEach(row::set);
        return put(row);
    }
}
