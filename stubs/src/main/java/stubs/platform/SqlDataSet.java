// Stand-in for the host platform: a DataSet holding the rows of one SQL query.
package stubs.platform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class SqlDataSet implements DataSet {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int next;

    public SqlDataSet(String sql, Object[] params) {
        String text = Db.prepare(sql);
        try (PreparedStatement ps = Db.connection().prepareStatement(text)) {
            Db.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(text + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String column) {
                return row.get(column.toLowerCase());
            }

            @Override
            public Long getLong(String column) {
                Object v = get(column);
                return v == null ? null : Values.toLong(v);
            }

            @Override
            public String getString(String column) {
                Object v = get(column);
                return v == null ? null : Values.toText(v);
            }
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
