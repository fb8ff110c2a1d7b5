/*
 * Each key builds its own Flink meter, which lets a reporter cache meters by key.
 */
package com.mileren.di.processor.models.metrics;

import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.groups.OperatorMetricGroup;

public interface MeterKey {
    Meter createMeter(OperatorMetricGroup metricGroup, int rateCalcTimeInterval);
}
