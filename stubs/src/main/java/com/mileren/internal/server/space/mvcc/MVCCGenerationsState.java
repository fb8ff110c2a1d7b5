/* Stand-in for the data space client API, which can't be had here: the generation that a batch writes under, and the last completed one. */
package com.mileren.internal.server.space.mvcc;

import java.io.Serializable;

public class MVCCGenerationsState implements Serializable {
    private final long completedGeneration;
    private final long nextGeneration;

    public MVCCGenerationsState(long completedGeneration, long nextGeneration) {
        this.completedGeneration = completedGeneration;
        this.nextGeneration = nextGeneration;
    }

    public long getNextGeneration() {
        return nextGeneration;
    }

    @Override
    public String toString() {
        return "MVCCGenerationsState(completed=" + completedGeneration + ", next=" + nextGeneration + ")";
    }
}
