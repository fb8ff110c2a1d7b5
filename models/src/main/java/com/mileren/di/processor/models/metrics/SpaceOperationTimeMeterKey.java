/*
 * Identifies one Flink meter by space name, partition, pipeline and metric name, and builds that
 * meter on request. Lombok @Data gives field-based equals and hashCode, so keys built from the
 * same four values are equal. It also generates a constructor that takes the final fields in their
 * declared order.
 */
package com.mileren.di.processor.models.metrics;

import lombok.Data;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.metrics.groups.OperatorMetricGroup;

@Data
public final class SpaceOperationTimeMeterKey implements MeterKey {

    private final String spaceName;
    private final int partitionId;
    private final String pipelineId;
    private final String name;


    @Override
    public Meter createMeter(OperatorMetricGroup metricGroup, int rateCalcTimeInterval) {

        String partitionIdMetricGroupName = String.valueOf(partitionId );

        // Each addGroup nests a key-value group, so the meter sits under spaceName, then
        // partitionId, then pipelineId; MeterView averages its rate over the given interval in
        // seconds.
        return metricGroup
                .addGroup("spaceName", spaceName)
                .addGroup("partitionId", partitionIdMetricGroupName)
                .addGroup("pipelineId", pipelineId)
                .meter(name, new MeterView(rateCalcTimeInterval));
    }

    public static final String SPACE_OPERATION_TIME_ON_SPACE = "spaceOperationTimeOnSpace";
    public static final String SPACE_OPERATION_TIME_TOTAL = "spaceOperationTimeTotal";
    public static final String SPACE_OPERATION_OBJECTS_NUM = "spaceOperationObjectsNumber";
    private static final String UNKNOWN = "unknown";

}
