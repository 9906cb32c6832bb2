// Stand-in for the host platform's data set, for running here: rows of a flattened query held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only moves the cursor to the end; the platform's data set also frees its query resources.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet filter(FilterFunction filterFunction) {
        List<Row> kept = new ArrayList<>();
        rows.stream().filter(filterFunction::test).forEach(kept::add);
        return new DataSet(kept);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows, groupFields);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
