/*
 * Runs queued Runnables one at a time, each as the background body of a BackgroundTask on the
 * shared pool. enqueue and enqueueDelayed pass their work to Scheduler.runOnMain, which adds it to
 * pendingTasks and triggers runNext. runNextTask starts the head task only when currentTask is
 * null. That task's onPostExecute, posted to the main handler, clears currentTask and starts the
 * next one. delayedTasks maps each delayed runnable to its timer so that a repeat call can replace
 * it.
 */
package com.appbrain.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class TaskQueue {
    private final Handler handler;
    final Queue pendingTasks;
    private BackgroundTask currentTask;
    final Map delayedTasks;
    final boolean deferRun;
    final Runnable runNext;

    public TaskQueue() {
        pendingTasks = new LinkedList();
        handler = new Handler(Looper.getMainLooper());
        delayedTasks = new HashMap();
        deferRun = true;
        runNext = new Runnable() {
            @Override
            public void run() {
                runNextTask();
            }
        };
    }

    // Starts the next queued task unless a task is still running
    final void runNextTask() {
        // One task at a time: a later call returns here, and the task is picked up when the
        // current one finishes.
        if (currentTask != null) {
            return;
        }
        final Runnable task = (Runnable) pendingTasks.poll();
        if (task == null) {
            return;
        }
        currentTask = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                task.run();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Also reached when run() throws, since BackgroundTask then posts a null result,
                // so a failing task does not stall the queue.
                currentTask = null;
                runNextTask();
            }
        };
        currentTask.start();
    }

    public void enqueue(final Runnable runnable) {
        Scheduler.runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                pendingTasks.add(runnable);
                if (deferRun) {
                    AppPrefs.getInstance().post(runNext);
                } else {
                    runNextTask();
                }
            }
        });
    }

    public void enqueueDelayed(final Runnable runnable, final long delay) {
        Scheduler.runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                // Keyed by the runnable itself, so calling again with the same runnable cancels
                // its earlier timer. For example, a delay of 1000, then the same call 400 ms
                // later, runs it once, about 1400 ms after the first call.
                Runnable current = (Runnable) delayedTasks.remove(runnable);
                if (current != null) {
                    handler.removeCallbacks(current);
                }
                current = new Runnable() {
                    @Override
                    public void run() {
                        // Dropped from the map before queueing, so a later enqueueDelayed with
                        // this runnable starts a fresh timer.
                        delayedTasks.remove(runnable);
                        pendingTasks.add(runnable);
                        if (deferRun) {
                            AppPrefs.getInstance().post(runNext);
                        } else {
                            runNextTask();
                        }
                    }
                };
                delayedTasks.put(runnable, current);

                handler.postDelayed(current, delay);
            }
        });
    }
}
