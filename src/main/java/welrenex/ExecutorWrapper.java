package welrenex;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs tasks on the wrapped executor; whatever a task throws is logged, so the thread lives on.
 */
public final class ExecutorWrapper implements Executor {

    private static final Logger log = LoggerFactory.getLogger(ExecutorWrapper.class);
    private final Executor executor;

    public ExecutorWrapper(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    log.error("ERROR in task", t);
                }
            }
        });
    }
}
