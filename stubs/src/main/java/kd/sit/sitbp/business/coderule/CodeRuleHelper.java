// Replacement of the SIT base library (kd.sit.sitbp): code rules. Each entity numbers its records
// 00000001, 00000002, ... (numbers issued are kept in table T_BOS_CODERULE). A number issued
// before that no stored record of the entity holds (any more) is recycled: it is given out again
// before a new one, unless it was given out in this run and not yet seen stored.
package kd.sit.sitbp.business.coderule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import stubs.platform.Db;
import stubs.platform.Store;
import stubs.platform.Values;

public class CodeRuleHelper {
    private static final String ERROR_CODE = "bos.coderule";
    private static final Set<String> ISSUED_IN_RUN = new HashSet<>();

    /** The next number for the record's entity; the second argument is not used here. */
    public static synchronized String getNumber(DynamicObject record, Object option) {
        if (record == null || record.getDataEntityType().getName() == null) {
            throw new KDBizException(new ErrorCode(ERROR_CODE, "no entity to number"));
        }
        String entity = record.getDataEntityType().getName();
        List<String> issued = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(Db.url(), "sa", "")) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS T_BOS_CODERULE (FENTITY VARCHAR, FNUMBER VARCHAR)");
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT FNUMBER FROM T_BOS_CODERULE WHERE FENTITY = ? ORDER BY FNUMBER")) {
                ps.setString(1, entity);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        issued.add(rs.getString(1));
                    }
                }
            }
            String number = next(entity, issued);
            if (!issued.contains(number)) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO T_BOS_CODERULE (FENTITY, FNUMBER) VALUES (?, ?)")) {
                    ps.setString(1, entity);
                    ps.setString(2, number);
                    ps.executeUpdate();
                }
            }
            return number;
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode(ERROR_CODE, e.getMessage()));
        }
    }

    private static String next(String entity, List<String> issued) {
        Set<String> held = new HashSet<>();
        for (DynamicObject stored : Store.get().load(entity, null, null)) {
            for (Object value : stored.getValues().values()) {
                held.add(Values.toText(Values.plain(value == null ? "" : value)));
            }
        }
        for (String number : issued) {
            if (held.contains(number)) {
                ISSUED_IN_RUN.remove(entity + "|" + number);
            } else if (ISSUED_IN_RUN.add(entity + "|" + number)) {
                return number;
            }
        }
        String number = String.format("%08d", issued.size() + 1);
        ISSUED_IN_RUN.add(entity + "|" + number);
        return number;
    }

    /** The message of a numbering error in e or its causes; null for other errors. */
    public static String getCodeRuleExceptionInfo(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof KDException && ((KDException) t).getErrorCode() != null
                    && ERROR_CODE.equals(((KDException) t).getErrorCode().getCode())) {
                return t.getMessage();
            }
        }
        return null;
    }
}
