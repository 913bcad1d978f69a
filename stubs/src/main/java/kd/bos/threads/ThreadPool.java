// Stand-in for the host platform: a pool of threads that runs tasks.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
