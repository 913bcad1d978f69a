// Stand-in for the host platform: ids from the database's one sequence.
package kd.bos.id;

import stubs.platform.Db;

public class ID {
    public static long genLongId() {
        return Db.nextIds(1)[0];
    }

    public static long[] genLongIds(int count) {
        return Db.nextIds(count);
    }
}
