/*
 * Keeps a shared counter helper for per-operation counts.
 */
package com.mileren.di.processor.models.task;

import java.util.Map;

public class TaskUtils {
    /* Utility functions */
    public static void incrementOperationCountValue(OperationsCountKey key, Map<OperationsCountKey, Integer> operationsCount) {
        // merge starts an absent key at 1 and otherwise adds 1, so the map must be mutable.
        operationsCount.merge(key, 1, Integer::sum);
    }

}
