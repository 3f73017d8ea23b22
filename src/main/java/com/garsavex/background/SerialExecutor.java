package com.garsavex.background;

import androidx.annotation.NonNull;

import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs the tasks of one guide one at a time on a shared ExecutorService, skipping duplicates by
 * equals.
 */
class SerialExecutor {
    final Queue<RunnableWrapper> tasks = new ArrayDeque<>();
    final ExecutorService executor;
    private IGuideTask activeTask;
    private Future activeFuture;

    SerialExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(@NonNull final IGuideTask task) {
        synchronized (this) {
            for (RunnableWrapper wrapper : tasks) {
                // The activeTask check sits inside the loop, so a duplicate of the running task is
                // only caught when something is also queued.
                if (task.equals(wrapper.getTask()) || task.equals(activeTask)) {
                    TwLog.w(getClass(), "task: " + task + " already exists in current queue");
                    return;
                }
            }
            tasks.offer(new RunnableWrapper() {
                public void run() {
                    try {
                        // Runs the guide task itself
                        task.run();
                    } catch (Exception e) {
                        TwLog.e(getClass(), "Task execution failed!", e);
                    } finally {
                        // Runs after success or failure, so one failing task never stalls the rest
                        // of the queue.
                        scheduleNext();
                    }
                }

                public IGuideTask getTask() {
                    return task;
                }
            });

            // Starts the chain only when idle; otherwise the running wrapper picks this task up in
            // its finally block.
            if (!haveActiveTask()) {
                scheduleNext();
            }
        }
    }

    protected synchronized void scheduleNext() {
        RunnableWrapper running = tasks.poll();
        if (running != null) {
            activeTask = running.getTask();
            // The task's own value is the submit result; the future is kept only so clear can
            // cancel it.
            activeFuture = executor.submit(running, IGuideTask.class);
        }
    }

    public synchronized boolean isEmpty() {
        return !haveActiveTask() && tasks.peek() == null;
    }

    public synchronized void clear(boolean mayInterruptIfRunning) {
        tasks.clear();
        if (haveActiveTask()) {
            // Interrupting the future alone would not stop work that ignores interrupts, so the
            // task's own cancel flag is set as well.
            activeFuture.cancel(mayInterruptIfRunning);
            activeTask.cancel();
        }
    }

    private boolean haveActiveTask() {
        // A finished or cancelled future counts as no active task.
        return activeFuture != null && !activeFuture.isDone();
    }

    private interface RunnableWrapper extends Runnable {
        IGuideTask getTask();
    }
}
