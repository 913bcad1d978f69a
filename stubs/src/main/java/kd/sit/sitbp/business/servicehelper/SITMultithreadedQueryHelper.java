// Replacement of the SIT base library (kd.sit.sitbp): queries many ids in parallel chunks.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITListUtil;
import stubs.platform.Store;

public class SITMultithreadedQueryHelper {
    private static final SITMultithreadedQueryHelper INSTANCE = new SITMultithreadedQueryHelper();
    private static final int CHUNK = 1000;
    private final ThreadPool pool = ThreadPools.newFixedThreadPool("sit-multiquery", 4);

    public static SITMultithreadedQueryHelper getInstance() {
        return INSTANCE;
    }

    /** The rows with an id among ids that meet filter, queried in chunks on parallel threads. */
    public DynamicObject[] getData(String entity, String selectFields, List<Long> ids, QFilter filter, String orderBy)
            throws InterruptedException {
        List<List<Long>> chunks = SITListUtil.split(ids, CHUNK);
        List<DynamicObject> rows = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(chunks.size());
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        for (List<Long> chunk : chunks) {
            pool.execute(() -> {
                try {
                    QFilter idFilter = new QFilter("id", "in", chunk);
                    DynamicObject[] found = new HRBaseServiceHelper(entity).query(selectFields,
                            new QFilter[]{idFilter, filter});
                    synchronized (rows) {
                        rows.addAll(Arrays.asList(found));
                    }
                } catch (RuntimeException e) {
                    failure.compareAndSet(null, e);
                } finally {
                    done.countDown();
                }
            });
        }
        done.await();
        if (failure.get() != null) {
            throw failure.get();
        }
        Store.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }
}
