package com.appbrain.internal;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// Modelled on android.os.AsyncTask, but runs its tasks on a fixed thread pool so that several
// background tasks can run in parallel.
public abstract class BackgroundTask {
    /**
     * Twice the processor count, clamped to 4..16. For example, 1 core gives 4 threads, 6 cores
     * give 12, and 12 cores give 16.
     */
    public final static ExecutorService THREAD_POOL = Executors.newFixedThreadPool(
            Math.min(16, Math.max(4, DeviceInfo.getInstance().getProcessorCount() * 2)), new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "_AsyncTask #" + threadNumber.getAndIncrement());
        }
    });
    // Runs its tasks one at a time, in the order they were submitted
    public final static Executor SERIAL_EXECUTOR = new SerialExecutor();
    /**
     * execute, start and SerialExecutor all submit here, so even serial tasks run on pool
     * threads.
     */
    private static volatile ExecutorService sDefaultExecutor =
            THREAD_POOL;
    private volatile Status status = Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as soon as call() begins, so done() posts a result only when call() never ran or threw.
     * Each task posts at most once.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private final WorkerCallable worker = new WorkerCallable() {
        public Object call() {
            taskInvoked.set(true);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return postResult(doInBackground());
        }
    };

    private final FutureTask future = new FutureTask(worker) {
        @Override
        protected void done() {
            try {
                // get() throws unless call() returned, and is handled below. A result is posted
                // here only when the future finished without running call().
                Object result = get();
                if (!taskInvoked.get()) {
                    postResult(result);
                }
            } catch (InterruptedException e) {
                // ignore
            } catch (ExecutionException e) {
                // An exception from doInBackground surfaces here. The task finishes with a null
                // result, and the exception is rethrown on the pool thread.
                postResult(null);
                throw new RuntimeException("An error occurred while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                if (!taskInvoked.get()) {
                    postResult(null);
                }
            }
        }
    };

    public static void execute(Runnable r) {
        sDefaultExecutor.execute(r);
    }

    protected abstract Object doInBackground();

    protected void onPostExecute(Object result) {
    }

    private Object postResult(final Object result) {
        Scheduler.mainHandler.post(new Runnable() {
            public void run() {
                // A cancelled task skips onPostExecute, but status still becomes FINISHED.
                if (!cancelled.get()) {
                    onPostExecute(result);
                }
                status = Status.FINISHED;
            }
        });
        return result;
    }

    public final BackgroundTask start(Object... args) {
        Executor exec = sDefaultExecutor;
        // A task can be started only once. Starting it while running or after finishing throws.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        status = Status.RUNNING;

        worker.params = args;
        exec.execute(future);

        return this;
    }

    public static enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }

    private static abstract class WorkerCallable implements Callable {
        Object[] params;
    }

    /**
     * Executor that runs its tasks one after another on the default executor.
     */
    private static final class SerialExecutor implements Executor {
        final LinkedList tasks = new LinkedList();
        Runnable active;

        protected synchronized void scheduleNext() {
            // active becomes null when the queue empties, so the next execute restarts the chain.
            if ((active = (Runnable) tasks.poll()) != null) {
                sDefaultExecutor.execute(active);
            }
        }

        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        // In a finally block so the next task starts even if this one throws.
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }
    }
}
