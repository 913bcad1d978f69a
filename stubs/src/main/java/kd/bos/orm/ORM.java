// Stand-in for the host platform: the ORM entry (ids only here).
package kd.bos.orm;

import stubs.platform.Db;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        return Db.nextIds(count);
    }
}
