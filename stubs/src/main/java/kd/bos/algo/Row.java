// Stand-in for the host platform: a row of a DataSet; column names ignore case.
package kd.bos.algo;

public interface Row {
    Object get(String column);

    Long getLong(String column);

    String getString(String column);
}
