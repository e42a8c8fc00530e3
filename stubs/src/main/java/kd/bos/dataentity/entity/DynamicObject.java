// Stand-in for the host platform's ORM row: values by field name, typed by the entity's metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        // Undeclared names read as null here, unlike the platform, which throws for an unknown
        // property.
        if ("entry".equals(type.getKind(name))) {
            return getDynamicObjectCollection(name);
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        String kind = type.getKind(name);
        if ("entry".equals(kind) || isRowList(value)) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                fill(rows, (Iterable<?>) value);
            }
            return;
        }
        values.put(name, normalize(kind, value));
    }

    private static boolean isRowList(Object value) {
        if (!(value instanceof Iterable) || value instanceof DynamicObjectCollection) {
            return false;
        }
        java.util.Iterator<?> it = ((Iterable<?>) value).iterator();
        return it.hasNext() && (it.next() instanceof Map);
    }

    private static void fill(DynamicObjectCollection rows, Iterable<?> source) {
        if (source == null) {
            return;
        }
        for (Object row : source) {
            DynamicObject entryRow = rows.addNew();
            Map<?, ?> map = row instanceof DynamicObject ? ((DynamicObject) row).values : (Map<?, ?>) row;
            map.forEach((k, v) -> entryRow.set((String) k, v));
        }
    }

    private static Object normalize(String kind, Object value) {
        if (value instanceof String && ((String) value).isEmpty() && kind != null
                && !"text".equals(kind) && !"combo".equals(kind)) {
            return null;
        }
        if (value == null) {
            return null;
        }
        if ("basedata".equals(kind)) {
            // Stores only the referenced row's id, whereas the platform keeps the referenced row
            // itself in a basedata field.
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : toLong(value);
        }
        if ("decimal".equals(kind)) {
            return toDecimal(value);
        }
        if ("date".equals(kind)) {
            return toDate(value);
        }
        if ("boolean".equals(kind)) {
            return toBoolean(value);
        }
        if ("text".equals(kind) || "combo".equals(kind)) {
            return value.toString();
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        return value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : toLong(value);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    /** A basedata field: resolves the referenced row from the store. */
    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        JSONObject def = type.getField(name);
        if (def == null || def.getString("entity") == null) {
            return null;
        }
        return Store.find(def.getString("entity"), toLong(value));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        JSONObject def = type.getField(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(
                new DynamicObjectType(name, def == null ? null : def.getJSONObject("fields")), this);
        values.put(name, rows);
        if (value instanceof Iterable) {
            fill(rows, (Iterable<?>) value);
        }
        return rows;
    }

    /** The stored values, entries included (the store and the host read them). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** A deep copy, entries included. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(k);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject rowCopy = row.copy();
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else {
                copy.values.put(k, v);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        values.forEach((k, v) -> json.put(k, v instanceof DynamicObjectCollection ? JSONArray.parse(v.toString()) : v));
        return json.toJSONString();
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** Dates: Date as is, epoch millis, or "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
