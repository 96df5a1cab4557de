/*
 * Adapts an ExecutorService so that each task it runs goes through an ExecutorWrapper built on the
 * same pool, while shutdown and termination calls go straight to the pool. AbstractExecutorService
 * builds submit, invokeAll and invokeAny on execute, so tasks given through those methods take the
 * wrapper's path too.
 */
package welrenex;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An executor service whose tasks run on the wrapped pool through an ExecutorWrapper.
 */
public final class ThreadPoolWrapper extends AbstractExecutorService {

    private final ExecutorService pool;
    private final ExecutorWrapper executor;

    public ThreadPoolWrapper(ExecutorService pool) {
        this.pool = pool;
        this.executor = new ExecutorWrapper(pool);
    }

    @Override
    public void execute(Runnable task) {
        // The only route for tasks; none of the lifecycle methods below touch the wrapper.
        executor.execute(task);
    }

    @Override
    public void shutdown() {
        pool.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return pool.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return pool.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return pool.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return pool.awaitTermination(timeout, unit);
    }
}
