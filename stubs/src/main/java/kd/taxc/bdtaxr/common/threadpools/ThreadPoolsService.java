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

    /** Runs every part of the task; nobody waits for them. */
    public <T> void submit(Task<T> task) {
        submitReturnFuture(task);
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
