package com.mileren.di.mdm.models.pipeline;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a task does with an operation that still fails after its retries.
 */
@Data
@NoArgsConstructor
public class SpaceOperationPolicy implements Serializable {
    private SpaceOperationPolicyEnum failedOperation;
}
