// Stand-in for the host platform: SQL on the platform's database, and ids from one sequence.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import stubs.platform.Db;
import stubs.platform.SqlDataSet;

public class DB {
    public static long[] genLongIds(String table, int count) {
        return Db.nextIds(count);
    }

    public static long genLongId(String table) {
        return Db.nextIds(1)[0];
    }

    public static long genGlobalLongId() {
        return Db.nextIds(1)[0];
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new SqlDataSet(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new SqlDataSet(sql, params);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Db.execute(Db.prepare(sql), params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        String text = Db.prepare(sql);
        Db.inTransaction(() -> {
            for (int i = 0; i < params.size(); i++) {
                counts[i] = Db.execute(text, params.get(i));
            }
        });
        return counts;
    }
}
