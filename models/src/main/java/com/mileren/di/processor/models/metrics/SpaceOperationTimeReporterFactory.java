/*
 * Records per-partition space operation timings and object counts as meter events for one space
 * and pipeline. Each public report method builds a SpaceOperationTimeMeterKey from the fixed space
 * and pipeline, the caller's partition and one of the key's name constants. It then passes the
 * value to the inherited markEvents. getRate rebuilds an equal key to read the rate back through
 * getMeterRate.
 */
package com.mileren.di.processor.models.metrics;

import org.apache.flink.metrics.groups.OperatorMetricGroup;

public class SpaceOperationTimeReporterFactory extends MeterReporterFactory {

    private final String spaceName;
    private final String pipelineId;

    /**
     * The interval is kept by MeterReporterFactory; the space name and pipeline id are fixed for
     * every key this instance builds.
     */
    public SpaceOperationTimeReporterFactory(String spaceName, String pipelineId, int rateCalcTimeInterval) {
        super(rateCalcTimeInterval);
        this.spaceName = spaceName;
        this.pipelineId = pipelineId;
    }

    public void reportSpaceOperationsTimeOnSpaceEvents(int partitionId, OperatorMetricGroup metricGroup, long spaceOperationTimeOnSpace) {
        SpaceOperationTimeMeterKey meterKey = new SpaceOperationTimeMeterKey(
                spaceName,
                partitionId,
                pipelineId,
                SpaceOperationTimeMeterKey.SPACE_OPERATION_TIME_ON_SPACE);
        reportSpaceOperationsTimeEvents(meterKey, metricGroup, spaceOperationTimeOnSpace);
    }

    public void reportSpaceOperationsTimeTotalEvents(int partitionId, OperatorMetricGroup metricGroup, long spaceOperationTimeTotal) {
        SpaceOperationTimeMeterKey meterKey = new SpaceOperationTimeMeterKey(
                spaceName,
                partitionId,
                pipelineId,
                SpaceOperationTimeMeterKey.SPACE_OPERATION_TIME_TOTAL);
        reportSpaceOperationsTimeEvents(meterKey, metricGroup, spaceOperationTimeTotal);
    }

    /**
     * The int count widens to long on the shared path, so it is marked as that many events, just
     * as the durations are.
     */
    public void reportSpaceOperationsNumOfObjectsEvents(int partitionId, OperatorMetricGroup metricGroup, int numOfObjects) {
        SpaceOperationTimeMeterKey meterKey = new SpaceOperationTimeMeterKey(
                spaceName,
                partitionId,
                pipelineId,
                SpaceOperationTimeMeterKey.SPACE_OPERATION_OBJECTS_NUM);
        reportSpaceOperationsTimeEvents(meterKey, metricGroup, numOfObjects);
    }

    /**
     * To read a meter reported here, name must be one of the three name constants of
     * SpaceOperationTimeMeterKey; the key matches the reporting one only when all four values are
     * equal.
     */
    public double getRate(int partitionId, String name) {
        SpaceOperationTimeMeterKey meterKey = new SpaceOperationTimeMeterKey(
                spaceName,
                partitionId,
                pipelineId,
                name);
        return getMeterRate(meterKey);
    }

    /**
     * All three report methods go through this single call to markEvents.
     */
    private void reportSpaceOperationsTimeEvents(MeterKey meterKey, OperatorMetricGroup gaugeGroup, long val) {
        markEvents(meterKey, gaugeGroup, val);
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getPipelineId() {
        return pipelineId;
    }

}
