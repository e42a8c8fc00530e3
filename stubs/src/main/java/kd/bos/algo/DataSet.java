// Stand-in for the host platform's data set: rows read once, in order; it holds its cursor until closed.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private static int open;
    private final List<Row> rows = new ArrayList<>();
    private boolean closed;

    public DataSet(List<Map<String, Object>> rows) {
        rows.forEach(row -> this.rows.add(new Row(row)));
        open++;
    }

    /** Data sets made and not yet closed. */
    public static int openCount() {
        return open;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            open--;
        }
        rows.clear();
    }
}
