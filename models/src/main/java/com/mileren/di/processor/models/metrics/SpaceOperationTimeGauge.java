/*
 * Describes a gauge that turns two rates kept by SpaceOperationTimeReporterFactory into throughput
 * for one partition. It reads the rate of processed objects and the time rate named by
 * ratePropertyName, and reports objects per second of measured time. The value is computed on
 * every read, so it follows the factory's meters without being pushed updates.
 */
package com.mileren.di.processor.models.metrics;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.metrics.Gauge;
import org.apache.flink.metrics.groups.OperatorMetricGroup;

@AllArgsConstructor
@ToString
@Getter
@EqualsAndHashCode
public final class SpaceOperationTimeGauge {

    public static final String SPACE_OPERATION_TOTAL_TIME_RATE = "spaceOperationTotalTimeRate";
    public static final String SPACE_OPERATION_SPACE_TIME_RATE = "spaceOperationSpaceTimeRate";

    private static final String UNKNOWN = "unknown";


    private final int partitionId;
    private final String name;
    private final String ratePropertyName;


    public Gauge<Double> createGauge(OperatorMetricGroup metricGroup,
                                     SpaceOperationTimeReporterFactory spaceOperationTimeReporterFactory) {
        // Registers the gauge under spaceName, partitionId and pipelineId groups, named by this
        // object's name field.
        return metricGroup
                .addGroup("spaceName", spaceOperationTimeReporterFactory.getSpaceName())
                .addGroup("partitionId", String.valueOf(this.partitionId))
                .addGroup("pipelineId", spaceOperationTimeReporterFactory.getPipelineId())
                .gauge(this.name, new Gauge<Double>() {
                    @Override
                    public Double getValue() {
                        double spaceOperationsNumOfObjectsRate = spaceOperationTimeReporterFactory.getRate(partitionId, SpaceOperationTimeMeterKey.SPACE_OPERATION_OBJECTS_NUM);
                        double spaceOperationsRate = spaceOperationTimeReporterFactory.getRate(partitionId, ratePropertyName);
                        return getGaugeValue(spaceOperationsNumOfObjectsRate, spaceOperationsRate);
                    }
                });
    }

    // objects per second relative to the time rate (milliseconds)
    private double getGaugeValue(double numOfObjectsRate, double timeRate) {
        // For example, 50 objects per second against 200 milliseconds per second gives 1000 * 50 /
        // 200 = 250. A zero time rate yields 0 instead of dividing by zero.
        return timeRate == 0 ? 0 :
                (1000.0 * numOfObjectsRate) / timeRate;
    }

}
