/*
 * Checks TaskQueue under Robolectric. Runnables run one at a time, in order, off the main thread.
 * A throwing runnable reaches the default uncaught-exception handler as the cause of the reported
 * throwable, and later tasks still run. A repeated enqueueDelayed of the same runnable restarts
 * its delay. Tests advance the paused main looper by hand and wait through TestSupport.waitUntil.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    private final TaskQueue queue = new TaskQueue();

    @Before
    public void start() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void enqueuedRunnablesRunOneAtATimeInOrderOffTheMainThread() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < 3; i++) {
            final int n = i;
            queue.enqueue(() -> {
                // A run on the main thread adds " on main" to the event, which makes the expected
                // list fail.
                events.add("start " + n + (Scheduler.isMainThread() ? " on main" : ""));
                try {
                    // The sleep gives overlapping runs time to show up as two starts before an
                    // end.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                events.add("end " + n);
            });
        }
        TestSupport.waitUntil(() -> events.size() == 6);
        assertEquals(Arrays.asList("start 0", "end 0", "start 1", "end 1", "start 2", "end 2"),
                events);
    }

    @Test
    public void runnableThatThrowsIsReportedAndTheQueueGoesOn() throws Exception {
        final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        // The handler is set for the whole process, and the failing task is expected to reach it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        queue.enqueue(() -> {
            throw new IllegalStateException("task fails");
        });
        drainQueue();
        TestSupport.waitUntil(() -> !uncaught.isEmpty());
        // The message is read from the cause, so the handler gets a wrapper around the task's
        // exception.
        assertEquals("task fails", uncaught.get(0).getCause().getMessage());
    }

    @Test
    public void enqueueDelayedAgainReplacesTheEarlierDelay() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        queue.enqueueDelayed(task, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // At t=500 the second call sets the due time to t=1500.
        queue.enqueueDelayed(task, 1000);

        // At t=1100 the first deadline of t=1000 has passed, yet nothing runs because it was
        // replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        drainQueue();
        assertEquals(0, runs.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drainQueue();
        // At t=1600 the task runs exactly once, so the two delays did not stack.
        assertEquals(1, runs.get());
    }

    /** Waits until what the queue holds has run, by queueing a marker behind it. */
    private void drainQueue() throws Exception {
        final AtomicBoolean ran = new AtomicBoolean();
        // Works only because the queue runs in order, so the marker comes after all earlier work.
        queue.enqueue(() -> ran.set(true));
        TestSupport.waitUntil(ran::get);
    }
}
