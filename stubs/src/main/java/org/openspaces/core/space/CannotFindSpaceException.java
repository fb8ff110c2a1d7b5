/* Stand-in for the data space client API, which can't be had here: no space of the given name could be found. */
package org.openspaces.core.space;

public class CannotFindSpaceException extends RuntimeException {
    public CannotFindSpaceException(String message) {
        super(message);
    }
}
