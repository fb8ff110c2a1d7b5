/*
 * Identifies one meter of space operations and registers it in a Flink metric group when asked.
 */
package com.mileren.di.processor.models.metrics;

import com.mileren.di.processor.models.cdc.CdcOperationEnum;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.metrics.groups.OperatorMetricGroup;

/**
 * Equality covers every field, so each space, type, operation, partition and name gets its own
 * meter.
 */
@AllArgsConstructor
@ToString
@Getter
@EqualsAndHashCode
public final class SpaceOperationMeterKey implements MeterKey {

    private final String spaceName;
    private final String typeName;
    private final CdcOperationEnum operation;
    private final int partitionId;
    private final String pipelineId;
    private final String name;

    @Override
    public Meter createMeter(OperatorMetricGroup metricGroup, int rateCalcTimeInterval) {
        // Groups nest as spaceName, partitionId, pipelineId, typeName and operation. The int
        // partition id becomes text, so a partition of -1, which RoutingPartitionIdGenerator
        // returns for a document without a routing value, gets its own group "-1". The rate spans
        // rateCalcTimeInterval seconds.
        return metricGroup.addGroup("spaceName", spaceName)
                .addGroup("partitionId", String.valueOf(partitionId))
                .addGroup("pipelineId", pipelineId)
                .addGroup("typeName", typeName)
                .addGroup("operation", String.valueOf(operation))
                .meter(name, new MeterView(rateCalcTimeInterval));
    }
}
