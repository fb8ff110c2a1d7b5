/*
 * Wraps an IllegalArgumentException as the cause of an unchecked processor exception.
 */
package com.mileren.di.processor.models.exception;

public class DiProcessorSpaceDataTypeRegistrationException extends DiProcessorException {

  public DiProcessorSpaceDataTypeRegistrationException(IllegalArgumentException e) {
    super(e);
  }
}
