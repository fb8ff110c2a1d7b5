package com.mileren.di.mdm.models.pipeline;

/**
 * STOP ends the job on a failed operation; SKIP records it as failed and goes on.
 */
public enum SpaceOperationPolicyEnum {
    STOP,
    SKIP
}
