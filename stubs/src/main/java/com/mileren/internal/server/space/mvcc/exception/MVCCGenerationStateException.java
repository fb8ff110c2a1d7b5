/* Stand-in for the data space client API, which can't be had here: the generation state could not be read or kept. */
package com.mileren.internal.server.space.mvcc.exception;

public class MVCCGenerationStateException extends RuntimeException {
    public MVCCGenerationStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
