// Stand-in for the host platform: thread pools on real threads; the work they run is counted by
// stubs.platform.Threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.platform.Threads;

public class ThreadPools {
    /** Runs the task once on a new thread of the given name. */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(Threads.track(task), name);
        thread.setDaemon(true);
        thread.start();
    }

    /** A pool of at most size threads named after the pool. */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        return task -> executor.execute(Threads.track(task));
    }
}
