package com.mileren.di.mdm.models.pipeline;

/**
 * CDC streams changes, INITIAL_LOAD loads a table's existing rows, RECOVERY replays rows after a
 * failure.
 */
public enum JobType {
    CDC,
    INITIAL_LOAD,
    RECOVERY
}
