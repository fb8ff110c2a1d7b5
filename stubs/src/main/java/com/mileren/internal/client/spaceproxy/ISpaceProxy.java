/* Stand-in for the data space client API, which can't be had here: a client proxy of one space. */
package com.mileren.internal.client.spaceproxy;

public interface ISpaceProxy {
    IDirectSpaceProxy getDirectProxy();

    String getName();

    void close();
}
