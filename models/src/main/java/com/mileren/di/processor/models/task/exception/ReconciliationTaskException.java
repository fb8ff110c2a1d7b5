/*
 * Unchecked exception for reconciliation task failures, keeping the underlying cause.
 */
package com.mileren.di.processor.models.task.exception;

public class ReconciliationTaskException extends RuntimeException {
  public ReconciliationTaskException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
