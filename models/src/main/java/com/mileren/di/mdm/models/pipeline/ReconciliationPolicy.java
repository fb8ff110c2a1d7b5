package com.mileren.di.mdm.models.pipeline;

/**
 * How a job's writes are reconciled with those of another job on the same pipeline.
 */
public enum ReconciliationPolicy {
    INITIAL_LOAD,
    TIMESTAMP
}
