// Stand-in for the host platform: keeps count of the work started on background threads, so that
// the start can wait for all of it after each command.
package stubs.platform;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Threads {
    private static final Log LOG = LogFactory.getLog(Threads.class);
    private static final Object LOCK = new Object();
    private static int running;

    private Threads() {
    }

    /** The task, counted as started now and as finished when it ends; a failure is logged. */
    public static Runnable track(Runnable task) {
        synchronized (LOCK) {
            running++;
        }
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOG.error("background work failed", t);
            } finally {
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        };
    }

    /** Waits until all work started so far, and all work it started, has ended. */
    public static void awaitAll() {
        synchronized (LOCK) {
            while (running > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
