/* Stand-in for the data space client API, which can't be had here: the space settings that a proxy reports. */
package com.mileren.internal.client.spaceproxy;

public class ProxySettings {
    private final boolean mvccEnabled;
    private final boolean tieredStorageCachePolicy;

    public ProxySettings(boolean mvccEnabled, boolean tieredStorageCachePolicy) {
        this.mvccEnabled = mvccEnabled;
        this.tieredStorageCachePolicy = tieredStorageCachePolicy;
    }

    public boolean isMvccEnabled() {
        return mvccEnabled;
    }

    public boolean isTieredStorageCachePolicy() {
        return tieredStorageCachePolicy;
    }
}
