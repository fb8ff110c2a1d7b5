/* Stand-in for the data space client API, which can't be had here: the partitioning of a space. */
package com.mileren.internal.client.spaceproxy;

public class SpaceClusterInfo {
    private final int numberOfPartitions;

    public SpaceClusterInfo(int numberOfPartitions) {
        this.numberOfPartitions = numberOfPartitions;
    }

    public int getNumberOfPartitions() {
        return numberOfPartitions;
    }
}
