/*
 * Checks BackgroundTask's contract: doInBackground runs on a worker thread, onPostExecute runs on
 * the main thread, and a task starts only once. It also checks that SERIAL_EXECUTOR runs its work
 * one piece at a time, in order, and goes on after one piece throws.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    @Test
    public void startRunsInBackgroundAndPostsResultOnMainThreadOnce() throws Exception {
        final List<Object> posted = new ArrayList<>();
        final BackgroundTask task = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                // Returns the worker thread's name so onPostExecute can show where this ran.
                return Thread.currentThread().getName();
            }

            @Override
            protected void onPostExecute(Object result) {
                posted.add(result);
                posted.add(Scheduler.isMainThread());
            }
        };
        task.start();
        // A second start throws even while the first run is still under way.
        assertThrows(IllegalStateException.class, () -> task.start());
        TestSupport.waitUntil(() -> !posted.isEmpty());

        // The worker name is expected to begin "_AsyncTask #"; the message shows the name when it
        // doesn't.
        assertTrue((String) posted.get(0), ((String) posted.get(0)).startsWith("_AsyncTask #"));
        assertEquals(true, posted.get(1));
        // Still throws after the result was posted: a finished task can't be rerun.
        assertThrows(IllegalStateException.class, () -> task.start());
    }

    @Test
    public void serialExecutorRunsOneAtATimeInOrderEvenWhenOneThrows() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < 4; i++) {
            final int n = i;
            BackgroundTask.SERIAL_EXECUTOR.execute(() -> {
                events.add("start " + n);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                events.add("end " + n);
                // Task 1 throws after logging its end, so the list shows whether tasks 2 and 3
                // still run.
                if (n == 1) {
                    throw new RuntimeException("task 1 fails");
                }
            });
        }
        TestSupport.waitUntil(() -> events.size() == 8);
        // Eight events in strict start/end pairs; any overlap would put a "start" between another
        // task's start and end.
        assertEquals(Arrays.asList("start 0", "end 0", "start 1", "end 1", "start 2", "end 2",
                "start 3", "end 3"), events);
    }
}
