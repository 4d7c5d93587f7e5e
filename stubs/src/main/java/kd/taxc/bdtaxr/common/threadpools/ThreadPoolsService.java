// Replacement of the base tax module: the shared thread pool that engines and tasks run on.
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
        return pool.submit(task);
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
            futures.add(pool.submit((Callable<Object>) () -> task.executor(part)));
        }
        return futures;
    }
}
