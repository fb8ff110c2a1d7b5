/* Stand-in for the data space client API, which can't be had here: code that runs inside the space, on one partition. */
package org.openspaces.core.executor;

import java.io.Serializable;

public interface Task<T extends Serializable> extends Serializable {
    T execute() throws Exception;
}
