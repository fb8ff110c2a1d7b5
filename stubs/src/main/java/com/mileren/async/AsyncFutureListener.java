/* Stand-in for the data space client API, which can't be had here: called once a task that was executed in the space has ended. */
package com.mileren.async;

public interface AsyncFutureListener<T> {
    void onResult(AsyncResult<T> result);
}
