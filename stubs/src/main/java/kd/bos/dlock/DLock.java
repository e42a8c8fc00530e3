// Stand-in for the host platform's distributed lock (kd.bos); an in-process lock by name, not the platform's code.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Held by this object (not by a thread) until close(); any other DLock of the same name waits. */
public class DLock implements AutoCloseable {
    /**
     * Locks in this JVM only; the platform's lock spans nodes.
     */
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;
    private boolean held;

    private DLock(String name) {
        this.semaphore = LOCKS.computeIfAbsent(name, n -> new Semaphore(1));
    }

    public static DLock create(String name, String desc) {
        return new DLock(name);
    }

    public synchronized boolean tryLock(long millis) {
        try {
            held = held || semaphore.tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    @Override
    public synchronized void close() {
        if (held) {
            held = false;
            semaphore.release();
        }
    }
}
