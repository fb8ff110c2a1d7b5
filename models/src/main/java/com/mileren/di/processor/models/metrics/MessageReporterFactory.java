/*
 * Records read, failed-read, error, processed-transaction and space-flush events for one pipeline.
 * It builds a meter key and hands it to the inherited markEvent, which creates each meter on first
 * use. Read and failed-read events share MessageNumberMeterKey and differ only in the metric name
 * passed, "readMessageNumber" versus "failedReadMessageNumber".
 */
package com.mileren.di.processor.models.metrics;

import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.mapper.ErrorCause;

import org.apache.flink.metrics.groups.OperatorMetricGroup;

public class MessageReporterFactory extends MeterReporterFactory {

    private final String pipelineId;

    public MessageReporterFactory(String pipelineId, int rateCalcTimeInterval) {
        super(rateCalcTimeInterval);
        this.pipelineId = pipelineId;
    }

    /**
     * Counts a failure with no table, schema or operation; all three go into the key as null.
     */
    public void markFailedEvent(OperatorMetricGroup metricGroup) {
        markFailedEvent(null, metricGroup);
    }

    /**
     * Keys on a null schema, so this failure meter is distinct from one keyed with the same table
     * and a schema.
     */
    public void markFailedEvent(String tableName, CdcOperationEnum cdcOperation, OperatorMetricGroup metricGroup) {
        markFailedEvent(tableName, null, cdcOperation, metricGroup);
    }

    public void markEvent(String tableName, String schemaName, CdcOperationEnum cdcOperation, OperatorMetricGroup metricGroup) {
        markEvent(tableName, schemaName, cdcOperation, "readMessageNumber", metricGroup);
    }

    private void markFailedEvent(CdcOperationEnum cdcOperation, OperatorMetricGroup metricGroup) {
        markFailedEvent(null, null, cdcOperation, metricGroup);
    }

    private void markFailedEvent(String tableName, String schemaName, CdcOperationEnum cdcOperation, OperatorMetricGroup metricGroup) {
        markEvent(tableName, schemaName, cdcOperation, "failedReadMessageNumber", metricGroup);
    }

    /**
     * The remaining read and failed-read overloads end here, where the key is stamped with this
     * factory's pipeline id.
     */
    private void markEvent(String tableName, String schemaName, CdcOperationEnum cdcOperation, String name, OperatorMetricGroup metricGroup) {
        markEvent(new MessageNumberMeterKey(tableName, schemaName, this.pipelineId, cdcOperation, name), metricGroup);
    }

    /**
     * Error meters are keyed by pipeline and cause only, with no table or operation.
     */
    public void markErrorEvent(ErrorCause errorCause, OperatorMetricGroup metricGroup) {
        markEvent(new ErrorMeterKey(this.pipelineId, errorCause), metricGroup);
    }
    public void markProcessedTransactionEvent(OperatorMetricGroup metricGroup) {
        markEvent(new ProcessedTransactionMeterKey(this.pipelineId), metricGroup);
    }

    public void markSpaceFlushEvent(OperatorMetricGroup metricGroup) {
        markEvent(new SpaceFlushMeterKey(this.pipelineId), metricGroup);
    }

}
