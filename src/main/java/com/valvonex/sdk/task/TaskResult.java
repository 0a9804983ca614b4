/*
 * Immutable triple set once by the constructor. BackgroundTask builds failed results with a null
 * value, holding the reason in the message.
 */
package com.valvonex.sdk.task;

/**
 * The outcome of a task: ok or not, its value and a message.
 */
public class TaskResult<T> {
    private final boolean ok;
    private final T value;
    private final String message;

    public TaskResult(boolean ok, T value, String message) {
        this.ok = ok;
        this.value = value;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public T getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
