// Stand-in for the host platform: a row of a DataSet; column names ignore case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String column);

    Long getLong(String column);

    String getString(String column);

    Integer getInteger(String column);

    BigDecimal getBigDecimal(String column);

    Date getDate(String column);
}
