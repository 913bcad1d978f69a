// Replacement of the SIT base library (kd.sit.sitbp): runs an AbstractBatchTask on real threads:
// prepare on the prepare pool, the batches on the handle pool, then complete.
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sit.sitbp.common.util.BatchResult;

public class MultiThreadTaskExecutor {
    private static final Log LOG = LogFactory.getLog(MultiThreadTaskExecutor.class);

    private interface Job {
        void run() throws Exception;
    }

    /**
     * With wait, returns when the task is done, complete having run on the calling thread;
     * otherwise the task runs in the background and the result carries no data.
     */
    public static <B, R> BatchResult<R> execute(AbstractBatchTask<B, R> task, boolean wait, ThreadPool preparePool,
                                                ThreadPool handlePool) {
        if (!wait) {
            ThreadPools.executeOnce("sit-batchtask", () -> run(task, preparePool, handlePool));
            return BatchResult.success(null);
        }
        return run(task, preparePool, handlePool);
    }

    private static <B, R> BatchResult<R> run(AbstractBatchTask<B, R> task, ThreadPool preparePool,
                                             ThreadPool handlePool) {
        try {
            runAll(preparePool, Arrays.asList(task::prepare));
            Map<String, List<B>> results = new LinkedHashMap<>();
            List<Job> jobs = new ArrayList<>();
            for (Map.Entry<String, List<List<Long>>> group : task.getBatches().entrySet()) {
                List<List<Long>> batches = group.getValue();
                List<B> groupResults = new ArrayList<>();
                for (int i = 0; i < batches.size(); i++) {
                    groupResults.add(null);
                }
                results.put(group.getKey(), groupResults);
                int threadCount = task.getThreadCount(group.getKey());
                for (int t = 0; t < threadCount && t < batches.size(); t++) {
                    int first = t;
                    jobs.add(() -> {
                        for (int i = first; i < batches.size(); i += threadCount) {
                            B result = task.handle(group.getKey(), batches.get(i));
                            synchronized (groupResults) {
                                groupResults.set(i, result);
                            }
                        }
                    });
                }
            }
            runAll(handlePool, jobs);
            return BatchResult.success(task.complete(results));
        } catch (Exception e) {
            LOG.error("MultiThreadTaskExecutor: task failed", e);
            return BatchResult.fail(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Runs the jobs on the pool and waits for all; rethrows the first failure. */
    private static void runAll(ThreadPool pool, List<Job> jobs) throws Exception {
        CountDownLatch done = new CountDownLatch(jobs.size());
        AtomicReference<Exception> failure = new AtomicReference<>();
        for (Job job : jobs) {
            pool.execute(() -> {
                try {
                    job.run();
                } catch (Exception e) {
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
    }
}
