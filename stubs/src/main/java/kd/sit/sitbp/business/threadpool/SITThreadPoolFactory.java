// Replacement of the SIT base library (kd.sit.sitbp): the shared thread pools of the SIT cloud,
// each made once.
package kd.sit.sitbp.business.threadpool;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SITThreadPoolFactory {
    private static final ThreadPool SOCIAL_CAL = ThreadPools.newFixedThreadPool("sit-socialcal", 4);
    private static final ThreadPool COMMON_IMPORT = ThreadPools.newFixedThreadPool("sit-commonimport", 4);
    private static final ThreadPool EXPORT_PREPARE = ThreadPools.newFixedThreadPool("sit-exportprepare", 2);
    private static final ThreadPool EXPORT_HANDDATA = ThreadPools.newFixedThreadPool("sit-exporthanddata", 4);

    public static ThreadPool getSocialCalThreadPool() {
        return SOCIAL_CAL;
    }

    public static ThreadPool getCommonImportThreadpool() {
        return COMMON_IMPORT;
    }

    public static ThreadPool getExportPrepareThreadPool() {
        return EXPORT_PREPARE;
    }

    public static ThreadPool getExportHanddataThreadPool() {
        return EXPORT_HANDDATA;
    }
}
