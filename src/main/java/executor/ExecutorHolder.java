/*
 * Lazily creates one shared ExecutorHolder, and on first use one single-thread ExecutorService.
 * Tasks submitted through it run one at a time, in submission order.
 */
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {

    public static ExecutorHolder instance;

    public ExecutorService executor;

    public static ExecutorHolder getInstance() {
        if (instance == null) {
            synchronized (ExecutorHolder.class) {
                if (instance == null) {
                    instance = new ExecutorHolder();
                }
            }
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        if (executor == null) {
            // The second null check inside the class lock ensures that only the first caller to
            // get the lock creates the executor.
            synchronized (ExecutorHolder.class) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return executor;
    }
}
