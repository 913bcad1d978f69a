// Stand-in for the host platform: the rows of a query, read one by one.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, AutoCloseable {
    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();
}
