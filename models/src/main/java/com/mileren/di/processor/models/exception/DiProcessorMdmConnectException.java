/*
 * Wraps a JAX-RS ProcessingException as the cause of an unchecked processor exception.
 */
package com.mileren.di.processor.models.exception;

import javax.ws.rs.ProcessingException;

public class DiProcessorMdmConnectException extends DiProcessorException {

    public DiProcessorMdmConnectException(ProcessingException e) {
        super(e);
    }

}
