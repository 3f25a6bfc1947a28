/*
 * Provides one shared thread pool for logging work, handed out through getExecutor.
 */
package com.misavo.ssp.internal.logging.utils.concurrent;

import com.misavo.ssp.internal.util.Lock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogExecutors {

    private static final Lock lock = new Lock();

    /**
     * Holds at most 10 waiting tasks. The pool starts threads beyond its 5 core ones only once
     * this queue is full, up to 128, and those extra threads end after one idle second.
     */
    private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue(10);

    private static final Executor executor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, queue, lock);

    public static Executor getExecutor() {
        return executor;
    }
}
