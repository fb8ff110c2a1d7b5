package com.mileren.di.mdm.models.pipeline;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a job aggregates transactions and batches, and how its tasks retry and fail.
 */
@Data
@NoArgsConstructor
public class JobConfig implements Serializable {
    private Boolean allowSplitTransaction;
    private int maxTransactionSize;
    private long transactionInactivityTimeout;
    private long batchAggregationTimeout;
    private int retries;
    private int retryIntervalMillis;
    private boolean transactionalOperations;
    private SpaceOperationPolicy spaceOperationPolicy;
}
