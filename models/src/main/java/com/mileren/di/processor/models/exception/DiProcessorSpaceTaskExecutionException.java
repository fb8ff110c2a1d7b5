/*
 * Unchecked processor exception that carries only a message and no wrapped cause.
 */
package com.mileren.di.processor.models.exception;

public class DiProcessorSpaceTaskExecutionException extends DiProcessorException {

  public DiProcessorSpaceTaskExecutionException(String errorMessage) {
    super(errorMessage);
  }
}
