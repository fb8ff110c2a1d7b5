/*
 * Caches one Flink meter per distinct key in a concurrent map. A meter is created on its first
 * mark through the key's createMeter, using the configured rate interval. Subclasses call
 * markEvent or markEvents, and getMeterRate reads a cached meter without creating one.
 */
package com.mileren.di.processor.models.metrics;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.groups.OperatorMetricGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MeterReporterFactory implements Serializable {


    private static final Logger log = LogManager.getLogger(MeterReporterFactory.class);

    /**
     * Key equality decides meter reuse, so key classes need value-based equals and hashCode.
     */
    private final Map<MeterKey, Meter> metersMap;
    private final int rateCalcTimeInterval;

    public MeterReporterFactory(int rateCalcTimeInterval) {
        this.metersMap = new ConcurrentHashMap<>();
        this.rateCalcTimeInterval = rateCalcTimeInterval;
    }

    protected void markEvent(MeterKey metricKey, OperatorMetricGroup metricGroup) {
        // With a null metric group nothing is created or counted; only a warning is logged.
        if (metricGroup != null) {
            // The group is used only when a key is first seen. Later calls passing another group
            // reuse the meter registered on the first.
            Meter meter = metersMap.computeIfAbsent(metricKey, f -> f.createMeter(metricGroup, rateCalcTimeInterval));
            meter.markEvent();
        } else {
            log.warn("Metric Group is null");
        }
    }

    protected void markEvents(MeterKey metricKey, OperatorMetricGroup metricGroup, long numOfEvents) {
        if (metricGroup != null) {
            Meter meter = metersMap.computeIfAbsent(metricKey, f -> f.createMeter(metricGroup, rateCalcTimeInterval));
            meter.markEvent(numOfEvents);
        } else {
            log.warn("Metric Group is null");
        }
    }

    protected double getMeterRate(MeterKey metricKey) {
        Meter meter = metersMap.get(metricKey);
        // Returns 0 for a key that has never been marked.
        return meter != null ? meter.getRate() : 0;
    }
}
