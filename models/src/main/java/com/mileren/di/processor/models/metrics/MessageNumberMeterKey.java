/*
 * Identifies one message meter and registers it in a Flink metric group when asked.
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
 * Equality covers every field, so each table, schema, operation and name gets its own meter. Null
 * parts are registered as "null".
 */
@AllArgsConstructor
@ToString
@Getter
@EqualsAndHashCode
public final class MessageNumberMeterKey implements MeterKey {

    private final String tableName;
    private final String schemaName;
    private final String pipelineId;
    private final CdcOperationEnum cdcOperation;
    private final String name;

    @Override
    public Meter createMeter(OperatorMetricGroup metricGroup, int rateCalcTimeInterval) {
        // Groups nest as pipelineId, schemaName, tableName and operation, then the meter name, so
        // two keys that differ in any field land at different metric paths. The MeterView averages
        // its rate over rateCalcTimeInterval seconds, for example 60.
        return metricGroup.addGroup("pipelineId", this.pipelineId)
                .addGroup("schemaName", String.valueOf(schemaName))
                .addGroup("tableName", String.valueOf(tableName))
                .addGroup("operation", String.valueOf(cdcOperation))
                .meter(name, new MeterView(rateCalcTimeInterval));
    }
}
