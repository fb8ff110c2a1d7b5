package com.mileren.di.processor.models.cdc;

/**
 * A message that matches no configured CDC operation.
 */
public class CdcException extends RuntimeException {

    public CdcException(String message) {
        super(message);
    }
}
