/*
 * Runs submitted tasks one at a time, in submission order, on a delegate executor, which is the
 * shared logging pool when built through Builder.create. Each task is wrapped in a SerialTask.
 * When a SerialTask finishes, it takes the next queued task and hands it to the delegate, so only
 * one wrapper is with the delegate at a time. Both execute and scheduleNext lock the
 * SerialExecutor instance.
 */
package com.misavo.ssp.internal.logging.utils.concurrent;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    /**
     * Task currently handed to the delegate; null means idle, which makes execute start the queue
     * itself.
     */
    private SerialTask current;
    private final Executor delegate;
    private final Queue<SerialTask> taskQueue;

    public static class Builder {
        private final Executor executor;

        public static Builder create() {
            return new Builder(LogExecutors.getExecutor());
        }

        Builder(Executor executor) {
            super();
            this.executor = executor;
        }

        public SerialExecutor build() {
            return new SerialExecutor(this);
        }
    }

    private SerialExecutor(Builder builder) {
        super();
        this.delegate = builder.executor;
        this.taskQueue = new LinkedList();
    }

    private synchronized void scheduleNext() {
        this.current = this.taskQueue.poll();
        if (this.current != null) {
            this.delegate.execute(this.current);
        }
    }

    @Override
    public synchronized void execute(Runnable command) {
        this.taskQueue.add(new SerialTask(command));
        // If a task is already running, its own completion picks up this one.
        if (this.current == null) {
            scheduleNext();
        }
    }

    class SerialTask implements Runnable {
        private final Runnable task;

        SerialTask(Runnable task) {
            super();
            this.task = task;
        }

        @Override
        public void run() {
            try {
                this.task.run();
            } finally {
                scheduleNext();
            }
        }
    }
}
