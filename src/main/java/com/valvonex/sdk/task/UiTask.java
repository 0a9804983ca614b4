/*
 * Wraps run() for the main thread with two entry points: await() goes through Util.runOnUiThread
 * and returns run()'s value or the fallback, while async() posts run() with an optional delay and
 * drops its value. The name serves only toString.
 */
package com.valvonex.sdk.task;

import android.os.Handler;
import android.os.Looper;

import com.valvonex.sdk.util.Util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Work for the main thread: await() runs it there and waits, async() posts it.
 */
public abstract class UiTask<T> {
    private final String name;

    public UiTask(String name) {
        this.name = name;
    }

    protected abstract T run();

    /**
     * Runs on the main thread, inline when already there, and gives the fallback on timeout.
     */
    public T await(long timeoutMs, T fallback) {
        return Util.runOnUiThread(new FutureTask<>(new Callable<T>() {
            @Override
            public T call() {
                return UiTask.this.run();
            }
        }), timeoutMs, fallback);
    }

    public void async() {
        // A zero delay still posts, so run() happens on a later turn of the main loop even when
        // async() is called from the main thread.
        async(0L);
    }

    public void async(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                UiTask.this.run();
            }
        }, delayMs);
    }

    @Override
    public String toString() {
        return name;
    }
}
