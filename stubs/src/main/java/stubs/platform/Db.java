// Stand-in for the host platform: the platform's database, an H2 database (URL from the system
// property kd.db.url). Each thread has its own connection; TX handles run on it.
package stubs.platform;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Db {
    private static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static Connection idConnection;
    private static final ThreadLocal<int[]> TX_DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> TX_ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);
    private static final ThreadLocal<List<Runnable>> AFTER_COMMIT = ThreadLocal.withInitial(ArrayList::new);

    private Db() {
    }

    public static String url() {
        String url = System.getProperty("kd.db.url", DEFAULT_URL);
        return url.contains("LOCK_TIMEOUT") ? url : url + ";LOCK_TIMEOUT=20000";
    }

    public static Connection connection() {
        Connection c = CONNECTION.get();
        try {
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(url(), "sa", "");
                CONNECTION.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts or joins the thread's transaction; true when this call owns it. */
    public static boolean begin() {
        int[] depth = TX_DEPTH.get();
        if (depth[0]++ == 0) {
            TX_ROLLBACK.get()[0] = false;
            try {
                connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        return false;
    }

    /** Runs the work in the thread's transaction; a failure marks it for rollback. */
    public static void inTransaction(Runnable work) {
        begin();
        try {
            work.run();
        } catch (RuntimeException e) {
            markRollback();
            throw e;
        } finally {
            end();
        }
    }

    /** Runs the work once the thread's transaction commits (now, outside one); dropped on rollback. */
    public static void afterCommit(Runnable work) {
        if (TX_DEPTH.get()[0] == 0) {
            work.run();
        } else {
            AFTER_COMMIT.get().add(work);
        }
    }

    public static void markRollback() {
        TX_ROLLBACK.get()[0] = true;
    }

    public static void commit() {
        if (TX_DEPTH.get()[0] > 0 && !TX_ROLLBACK.get()[0]) {
            try {
                connection().commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends a handle: the owner commits, or rolls back where any handle marked it. */
    public static void end() {
        int[] depth = TX_DEPTH.get();
        if (depth[0] == 0) {
            return;
        }
        if (--depth[0] == 0) {
            List<Runnable> after = new ArrayList<>(AFTER_COMMIT.get());
            AFTER_COMMIT.get().clear();
            try {
                Connection c = connection();
                if (TX_ROLLBACK.get()[0]) {
                    c.rollback();
                    after.clear();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            after.forEach(Runnable::run);
        }
    }

    /**
     * The code's own SQL as the database takes it: without a trailing ';', and with the tables it
     * names created for entities that have metadata.
     */
    public static String prepare(String sql) {
        String text = sql.trim().endsWith(";") ? sql.trim().substring(0, sql.trim().length() - 1) : sql;
        Store.get().prepareTables(text);
        return text;
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = Values.plain(params[i]);
            if (p instanceof Date && !(p instanceof Timestamp)) {
                p = new Timestamp(((Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    /**
     * Ids from the one sequence, on a connection of their own (its DDL must not commit a caller's
     * transaction); the sequence is created when it is missing.
     */
    public static synchronized long[] nextIds(int count) {
        long[] ids = new long[count];
        try {
            if (idConnection == null || idConnection.isClosed()) {
                idConnection = DriverManager.getConnection(url(), "sa", "");
            }
            try (Statement st = idConnection.createStatement()) {
                st.execute("CREATE SEQUENCE IF NOT EXISTS KD_ID START WITH 1000000000");
            }
            try (PreparedStatement ps = idConnection.prepareStatement("SELECT NEXT VALUE FOR KD_ID FROM SYSTEM_RANGE(1, ?)")) {
                ps.setInt(1, count);
                try (ResultSet rs = ps.executeQuery()) {
                    for (int i = 0; rs.next(); i++) {
                        ids[i] = rs.getLong(1);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
