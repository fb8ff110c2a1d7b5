/*
 * Unchecked job-configuration exception that wraps a JAX-RS ProcessingException, an IOException, a
 * message, or a message with cause, and passes each straight to the base class.
 */
package com.mileren.di.processor.models.exception;

import java.io.IOException;

import javax.ws.rs.ProcessingException;

public class DiProcessorJobConfigException extends DiProcessorException {

    public DiProcessorJobConfigException(ProcessingException e) {
        super(e);
    }

    public DiProcessorJobConfigException(IOException e) {
        super(e);
    }

    public DiProcessorJobConfigException(String message) {
        super(message);
    }

    public DiProcessorJobConfigException(String message, Exception e) {
        super(message, e);
    }
}
