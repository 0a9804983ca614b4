/*
 * Runs execute() once on a new thread named after the subclass, and hands its TaskResult to
 * callers of waitForResult through a one-count latch. Without a call to run() the latch is never
 * released, so every wait ends in the timed-out result. Each wait lasts at most timeoutMs, 10000
 * unless withTimeout changes it, and destroy() interrupts the worker thread.
 */
package com.valvonex.sdk.task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Work that runs on a background thread of its own. run() starts it; waitForResult() blocks until
 * it ends or its timeout passes.
 */
public abstract class BackgroundTask<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile TaskResult<T> result = null;
    private volatile Thread thread = null;
    /**
     * Also read by subclasses inside execute(), as HttpTask does for its connect and read
     * timeouts.
     */
    protected long timeoutMs = 10000L;

    public BackgroundTask<T> withTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /**
     * The work; runs on the background thread. An exception gives a failed result.
     */
    protected abstract TaskResult<T> execute() throws Exception;

    public void run() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An execute() that returns null leaves result null, and waitForResult then
                    // returns null rather than a failed result.
                    result = execute();
                } catch (Exception e) {
                    result = new TaskResult<>(false, null, e.toString());
                }
                // Counted down only after result is written, so a waiter the latch releases always
                // reads the final result.
                done.countDown();
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    public TaskResult<T> waitForResult() {
        try {
            if (done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return result;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then falls through to the timed-out result even though
            // the wait ended early.
            Thread.currentThread().interrupt();
        }
        return new TaskResult<>(false, null, "Timed out after " + timeoutMs + " ms");
    }

    public void destroy() {
        Thread thread = this.thread;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
