/*
 * Stand-in for the data space client API, which can't be had here: names the space to connect to.
 * Lookup groups and locators are only logged, as the space runs in this JVM; the secured flag asks
 * for no credentials, since there is no sign-in service here.
 */
package org.openspaces.core.space;

import com.mileren.internal.client.spaceproxy.LocalSpaceProxy;
import com.mileren.internal.server.space.SpaceImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpaceProxyConfigurer {
    private static final Logger log = LogManager.getLogger(SpaceProxyConfigurer.class);

    private final String spaceName;
    private String lookupGroups;
    private String lookupLocators;
    private LocalSpaceProxy proxy;

    public SpaceProxyConfigurer(String spaceName) {
        this.spaceName = spaceName;
    }

    public SpaceProxyConfigurer lookupGroups(String lookupGroups) {
        this.lookupGroups = lookupGroups;
        return this;
    }

    public SpaceProxyConfigurer lookupLocators(String lookupLocators) {
        this.lookupLocators = lookupLocators;
        return this;
    }

    public SpaceProxyConfigurer asService(String serviceName, boolean secured) {
        log.info("connecting to space '{}' as service '{}' [secured: {}]", spaceName, serviceName, secured);
        return this;
    }

    /**
     * Throws CannotFindSpaceException when the space can't be found.
     */
    public LocalSpaceProxy space() {
        if (proxy == null) {
            SpaceImpl space = SpaceImpl.find(spaceName);
            if (space == null) {
                throw new CannotFindSpaceException("Failed to find space '" + spaceName + "' with lookup groups ["
                        + lookupGroups + "] and locators [" + lookupLocators + "]");
            }
            proxy = new LocalSpaceProxy(space);
        }
        return proxy;
    }

    public void close() {
        if (proxy != null) {
            proxy.close();
        }
    }
}
