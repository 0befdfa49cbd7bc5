/*
 * Wraps a row collection; each iteration yields a new Row view, and close does nothing.
 */
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in of the platform's DataSet: the rows of a query, read once.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<DynamicObject> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(it.next());
            }
        };
    }

    @Override
    public void close() {
    }
}
