/* Stand-in for the data space client API, which can't be had here: a space that has run out of memory. The in-memory space sets no limit, so it never throws this. */
package org.openspaces.core;

public class SpaceMemoryShortageException extends RuntimeException {
    public SpaceMemoryShortageException(String message) {
        super(message);
    }
}
