// Stand-in for the platform class kd.bos.thread.ThreadLifeCycleManager: clears a worker thread's context after its task.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {
    public static Runnable wrapRunnable(Runnable task) {
        return () -> {
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
