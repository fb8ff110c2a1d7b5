/*
 * Identifies an error-rate meter by pipeline id and error cause. The Lombok equals and hashCode
 * let MeterReporterFactory reuse one meter for each distinct pair.
 */
package com.mileren.di.processor.models.metrics;

import com.mileren.di.processor.models.mapper.ErrorCause;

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
public final class ErrorMeterKey implements MeterKey {

    private static final String NAME_MESSAGE_NUMBER = "errorMessageNumber";

    private final String pipelineId;
    private final ErrorCause errorCause;


    @Override
    public Meter createMeter(OperatorMetricGroup metricGroup, int rateCalcTimeInterval) {
        // Registers the meter under nested pipelineId and errorCause groups, using the enum
        // constant's name, with a MeterView rate averaged over the given number of seconds.
        return metricGroup.addGroup("pipelineId", this.pipelineId)
                .addGroup("errorCause", errorCause.name())
                .meter(NAME_MESSAGE_NUMBER, new MeterView(rateCalcTimeInterval));
    }
}
