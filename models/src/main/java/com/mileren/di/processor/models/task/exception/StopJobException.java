/*
 * Unchecked exception that signals a job should stop, wrapping the exception that triggered it.
 */
package com.mileren.di.processor.models.task.exception;

public class StopJobException extends RuntimeException {
  public StopJobException(String message, Exception e) {
    super(message, e);
  }
}
