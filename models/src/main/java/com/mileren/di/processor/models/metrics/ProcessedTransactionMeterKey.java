/*
 * Identifies the processed-transaction meter of one pipeline. Because the key holds only the
 * pipeline id, each pipeline gets a single such meter in a reporter's cache.
 */
package com.mileren.di.processor.models.metrics;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.metrics.groups.OperatorMetricGroup;

@AllArgsConstructor
@ToString
@Getter
@EqualsAndHashCode
public final class ProcessedTransactionMeterKey implements MeterKey {

    private static final String NAME_MESSAGE_NUMBER = "processedTransactionMessageNumber";

    private final String pipelineId;


    @Override
    public Meter createMeter(OperatorMetricGroup metricGroup, int rateCalcTimeInterval) {
        // Registers the meter under a pipelineId group with a MeterView rate over the given number
        // of seconds.
        return metricGroup.addGroup("pipelineId", this.pipelineId)
                .meter(NAME_MESSAGE_NUMBER, new MeterView(rateCalcTimeInterval));
    }
}
