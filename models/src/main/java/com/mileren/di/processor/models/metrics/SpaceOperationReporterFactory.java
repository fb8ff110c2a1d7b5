/*
 * Turns per-batch operation counts from a space write into success and failure meters via
 * SpaceOperationMeterKey. There is one meter pair per space, type name, operation, partition and
 * pipeline. The meters come from the inherited cache and are told apart by the metric name
 * "spaceSuccessOperationNumber" or "spaceFailedOperationNumber".
 */
package com.mileren.di.processor.models.metrics;

import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.task.OperationsCountKey;

import java.util.Map;
import java.util.Set;

import org.apache.flink.metrics.groups.OperatorMetricGroup;
import org.apache.flink.metrics.groups.SinkWriterMetricGroup;

public class SpaceOperationReporterFactory extends MeterReporterFactory {


    private final String spaceName;
    private final String pipelineId;

    public SpaceOperationReporterFactory(String spaceName, String pipelineId, int rateCalcTimeInterval) {
        super(rateCalcTimeInterval);
        this.spaceName = spaceName;
        this.pipelineId = pipelineId;
    }

    /**
     * The sink writer group is passed on as a plain OperatorMetricGroup, which it extends.
     */
    public void reportSpaceOperationsMetrics(SinkWriterMetricGroup sinkWriterMetricGroup, int partitionId, Map<OperationsCountKey, Integer> operationsCount, boolean success) {
        // A null count map reports nothing.
        if (operationsCount != null) {
            Set<Map.Entry<OperationsCountKey, Integer>> entries = operationsCount.entrySet();
            for (Map.Entry<OperationsCountKey, Integer> entry : entries) {
                OperationsCountKey key = entry.getKey();
                CdcOperationEnum operation = key.getOperation();
                String typeName = key.getTypeName();
                // Auto-unboxing makes a null count value throw NullPointerException.
                int count = entry.getValue();
                // Each entry adds its count to the meter matching the outcome and 0 to the other,
                // so both meters exist for every type and operation reported. For example, a
                // successful batch with 5 INSERTs adds 5 to the success meter and 0 to the failed
                // one.
                if(success) {
                    markEvents(typeName, operation, partitionId, sinkWriterMetricGroup, count);
                    markFailedEvents(typeName, operation, partitionId, sinkWriterMetricGroup, 0);
                }else{
                    markFailedEvents(typeName, operation, partitionId, sinkWriterMetricGroup, count);
                    markEvents(typeName, operation, partitionId, sinkWriterMetricGroup, 0);
                }
            }
        }
    }

    private void markFailedEvents(String typeName, CdcOperationEnum operation, int partitionId, OperatorMetricGroup metricGroup, long numOfEvents) {
        markEvents(typeName, operation, partitionId, "spaceFailedOperationNumber", metricGroup, numOfEvents);
    }

    private void markEvents(String typeName, CdcOperationEnum operation, int partitionId, OperatorMetricGroup metricGroup, long numOfEvents) {
        markEvents(typeName, operation, partitionId, "spaceSuccessOperationNumber", metricGroup, numOfEvents);
    }

    /**
     * Both public paths converge here, building the key from this factory's space name and
     * pipeline id plus the per-entry values.
     */
    private void markEvents(String typeName, CdcOperationEnum operation, int partitionId, String name, OperatorMetricGroup metricGroup, long numOfEvents) {
        markEvents(new SpaceOperationMeterKey(this.spaceName, typeName, operation, partitionId, this.pipelineId, name), metricGroup, numOfEvents);
    }

}
