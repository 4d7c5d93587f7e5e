// Replacement of the base tax module: the shared thread pool that engines and tasks run on. The
// host's part waits until no task is left (awaitIdle) before it reports a run, so work that a
// task hands on without waiting for it ends in the run that started it.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();
    private final ExecutorService pool;
    /** Tasks submitted and not yet ended. */
    private final AtomicInteger pending = new AtomicInteger();

    private ThreadPoolsService() {
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()), r -> {
            Thread t = new Thread(r, "taxc-pool-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public <T> Future<T> submitFutrue(Callable<T> task) {
        pending.incrementAndGet();
        return pool.submit(() -> {
            try {
                return task.call();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Returns once every task submitted has ended, those that tasks submitted too. */
    public void awaitIdle() {
        while (pending.get() > 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs every part of the task side by side and returns when all are done (its callers read
     * what the parts collected right after); a part's failure is thrown.
     */
    public <T> void submit(Task<T> task) {
        for (Future<Object> f : submitReturnFuture(task)) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (java.util.concurrent.ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
        }
    }

    /** Runs every part of the task; one future per part, in the order of the parts. */
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (T part : task.getValue()) {
            futures.add(submitFutrue(() -> (Object) task.executor(part)));
        }
        return futures;
    }
}
