// Stand-in for the host platform's query filter, evaluated in memory against the store's rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the row matches, the nested filters applied left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        for (Object actual : values(row, property)) {
            if (match(actual)) {
                return true;
            }
        }
        return false;
    }

    /** The values this filter's property reaches in a row. */
    public List<Object> reach(DynamicObject row) {
        return values(row, property);
    }

    /** The values a dotted path reaches: through basedata to the referenced row, through entries to every row. */
    static List<Object> values(DynamicObject row, String path) {
        if (row == null) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList("id".equals(path) ? row.getPkValue() : row.get(path));
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = row.get(head);
        List<Object> result = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                result.addAll(values(entryRow, rest));
            }
        } else {
            result.addAll(values(row.getDynamicObject(head), rest));
        }
        return result;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                // Only % becomes a wildcard and the rest is read as a Java regex, so _ matches
                // only itself and characters such as . or ( act as regex, unlike the SQL LIKE the
                // platform's filter turns into.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*"));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private boolean in(Object actual) {
        for (Object one : items(value)) {
            if (same(actual, one)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = decimal(a);
            BigDecimal db = decimal(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object value) {
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal decimal(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
