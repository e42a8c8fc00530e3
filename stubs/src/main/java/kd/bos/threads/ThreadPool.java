// Stand-in for the host platform's thread pool (kd.bos); not the platform's code.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return ThreadPools.track(executor.submit(task));
    }

    public void execute(Runnable task) {
        ThreadPools.track(executor.submit(ThreadPools.logged(task)));
    }
}
