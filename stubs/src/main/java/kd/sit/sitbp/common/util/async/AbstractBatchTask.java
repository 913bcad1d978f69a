// Replacement of the SIT base library (kd.sit.sitbp): a task that MultiThreadTaskExecutor runs
// in batches of ids. B is the result of one batch, R the result of the whole task.
package kd.sit.sitbp.common.util.async;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.util.SITListUtil;

public abstract class AbstractBatchTask<B, R> {
    private final Map<String, List<List<Long>>> batches = new LinkedHashMap<>();
    private final Map<String, Integer> threads = new LinkedHashMap<>();

    /** Adds the ids of a group in batches of batchSize; at most threadCount batches of the group run at once. */
    public void addData(String groupKey, int batchSize, List<Long> ids, int threadCount) {
        batches.put(groupKey, SITListUtil.split(ids, batchSize));
        threads.put(groupKey, Math.max(1, threadCount));
    }

    Map<String, List<List<Long>>> getBatches() {
        return batches;
    }

    int getThreadCount(String groupKey) {
        return threads.get(groupKey);
    }

    /** Runs once on the prepare pool, before any batch. */
    protected void prepare() throws Exception {
    }

    /** Handles one batch of a group on the handle pool. */
    protected abstract B handle(String groupKey, List<Long> ids) throws Exception;

    /** Runs after all batches with their results by group, in batch order; gives the task's result. */
    protected abstract R complete(Map<String, List<B>> results) throws Exception;
}
