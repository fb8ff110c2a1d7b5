/* Stand-in for the data space client API, which can't be had here: builds the GigaSpace of a configured proxy. */
package org.openspaces.core;

import org.openspaces.core.space.SpaceProxyConfigurer;

public class GigaSpaceConfigurer {
    private final SpaceProxyConfigurer spaceProxyConfigurer;

    public GigaSpaceConfigurer(SpaceProxyConfigurer spaceProxyConfigurer) {
        this.spaceProxyConfigurer = spaceProxyConfigurer;
    }

    public GigaSpace gigaSpace() {
        return new GigaSpace(spaceProxyConfigurer.space());
    }
}
