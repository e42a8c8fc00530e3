// Stand-in for the host platform's thread pools (kd.bos); real executors with daemon threads, not the platform's code.
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Queue<Future<?>> PENDING = new ConcurrentLinkedQueue<>();
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(daemon("once"));

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, daemon(name)));
    }

    /** Runs the task once on a pool thread that carries a copy of the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get().copy();
        track(ONCE.submit(logged(() -> {
            RequestContext.set(context);
            task.run();
        })));
    }

    /** Waits until every task submitted through this class has ended; false when the time ran out first. */
    public static boolean awaitAll(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        for (Future<?> f = PENDING.peek(); f != null; f = PENDING.peek()) {
            try {
                f.get(Math.max(0L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                // the failure was logged, or the submitter sees it through its Future
            } catch (Exception e) {
                return false;
            }
            PENDING.remove(f);
        }
        return true;
    }

    static <T> Future<T> track(Future<T> future) {
        PENDING.removeIf(Future::isDone);
        PENDING.add(future);
        return future;
    }

    static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LogFactory.getLog(ThreadPools.class).error("background task failed", e);
            }
        };
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
