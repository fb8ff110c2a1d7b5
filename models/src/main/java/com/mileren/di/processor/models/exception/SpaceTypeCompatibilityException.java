/*
 * Unchecked processor exception built from a message alone, with no cause.
 */
package com.mileren.di.processor.models.exception;

public class SpaceTypeCompatibilityException extends DiProcessorException {

    public SpaceTypeCompatibilityException(String message) {
        super(message);
    }

}
