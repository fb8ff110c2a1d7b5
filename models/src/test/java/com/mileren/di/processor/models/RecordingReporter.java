/*
 * Serves as both factory and reporter: createMetricReporter returns this same instance.
 * notifyOfAddedMetric stores each Meter a job registers in a static map that tests read after the
 * job ends. Other metric kinds are ignored, and removal leaves entries in place, so callers must
 * clear the map between runs.
 */
package com.mileren.di.processor.models;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.Metric;
import org.apache.flink.metrics.MetricConfig;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.metrics.reporter.MetricReporter;
import org.apache.flink.metrics.reporter.MetricReporterFactory;

/**
 * Flink metric reporter for the tests: keeps each meter that a job registers, by its identifier.
 */
public class RecordingReporter implements MetricReporter, MetricReporterFactory {
    /**
     * Static so that the instance Flink creates and the test code share it. It is keyed by the
     * full metric identifier, so a later meter with the same identifier replaces the earlier one.
     */
    static final Map<String, Meter> METERS = new ConcurrentHashMap<>();

    /**
     * The count of all meters whose identifier ends with the suffix.
     */
    static long count(String suffix) {
        // Adds the counts of all matching identifiers, e.g. spaceFailedOperationNumber sums every
        // type and operation; with no match the sum is 0.
        return METERS.entrySet().stream().filter(e -> e.getKey().endsWith(suffix)).mapToLong(e -> e.getValue().getCount()).sum();
    }

    @Override
    public MetricReporter createMetricReporter(Properties properties) {
        return this;
    }

    @Override
    public void open(MetricConfig config) {
    }

    @Override
    public void close() {
    }

    @Override
    public void notifyOfAddedMetric(Metric metric, String name, MetricGroup group) {
        if (metric instanceof Meter meter) {
            // Only Meter instances are kept.
            METERS.put(group.getMetricIdentifier(name), meter);
        }
    }

    @Override
    public void notifyOfRemovedMetric(Metric metric, String name, MetricGroup group) {
    }
}
