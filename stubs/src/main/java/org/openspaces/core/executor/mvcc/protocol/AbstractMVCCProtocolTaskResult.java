/* Stand-in for the data space client API, which can't be had here: the result of an MVCC task: how long it ran and what it failed with, if anything. */
package org.openspaces.core.executor.mvcc.protocol;

import java.io.Serializable;

public abstract class AbstractMVCCProtocolTaskResult implements Serializable {
    private Throwable exception;
    private long executionTime;

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }
}
