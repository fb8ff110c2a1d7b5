/* Stand-in for the data space client API, which can't be had here: the outcome of a task run, either its result or the exception it ended with. */
package com.mileren.async;

public class AsyncResult<T> {
    private final T result;
    private final Exception exception;

    public AsyncResult(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
