/*
 * Unchecked base exception for the processor; its four constructors take a runtime or IO cause, a
 * message, or a message with cause.
 */
package com.mileren.di.processor.models.exception;

import java.io.IOException;

public class DiProcessorException extends RuntimeException {

    public DiProcessorException(RuntimeException e) {
        super(e);
    }

    public DiProcessorException(IOException e) {
        super(e);
    }

    public DiProcessorException(String message) {
        super(message);
    }

    public DiProcessorException(String message, Throwable e) {
        super(message, e);
    }
}
