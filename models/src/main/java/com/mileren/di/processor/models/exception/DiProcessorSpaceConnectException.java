/*
 * Wraps an OpenSpaces CannotFindSpaceException as the cause of an unchecked processor exception.
 */
package com.mileren.di.processor.models.exception;

import org.openspaces.core.space.CannotFindSpaceException;

public class DiProcessorSpaceConnectException extends DiProcessorException {

  public DiProcessorSpaceConnectException(CannotFindSpaceException e) {
    super(e);
  }
}
