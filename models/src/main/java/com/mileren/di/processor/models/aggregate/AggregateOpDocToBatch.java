/*
 * Keyed Flink function that merges incoming OpDoc lists for each key into OpDocsList batches of at
 * least batchWrite docs. Incoming lists are never split, so a batch can exceed batchWrite. A batch
 * is emitted once the buffered count reaches batchWrite, when a processing-time inactivity timer
 * fires, or at finish. The buffer, its size and its last-modified time live in keyed state, and
 * the collector is cached in a field for the private flush.
 */
package com.mileren.di.processor.models.aggregate;

import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.processor.models.mapper.OpDocsList;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.models.task.OpDoc;

import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.state.ValueState;
import org.apache.flink.api.common.state.ValueStateDescriptor;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.KeyedProcessFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.util.Collector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregateOpDocToBatch  extends KeyedProcessFunction<String, List<OpDoc>, OpDocsList> implements SinkFunction<List<OpDoc>>
{
    private static final Logger log = LogManager.getLogger(AggregateOpDocToBatch.class);

    private final int batchWrite;
    private ValueState<Integer> stateSize;
    private ValueState<Long> stateLastModified;
    private ListState<OpDoc> listState;
    private Collector<OpDocsList> out;
    private final long inactivityTimeout;
    private final MessageReporterFactory messageReporterFactory;

    public AggregateOpDocToBatch(FullProcessorConfig pipelineExtractionConfig, MessageReporterFactory messageReporterFactory) {
        this.inactivityTimeout = pipelineExtractionConfig.getJobConfig().getBatchAggregationTimeout();
        this.batchWrite = pipelineExtractionConfig.getPipelineConfig().getSpaceConfig().getBatchWrite();
        this.messageReporterFactory = messageReporterFactory;
    }

    @Override
    public void open(Configuration parameters) {
        listState = getRuntimeContext()
                .getListState(new ListStateDescriptor<>("myState", OpDoc.class));
        stateSize = getRuntimeContext()
                .getState(new ValueStateDescriptor<>("myStateSize", Integer.class, 0));
        stateLastModified = getRuntimeContext()
                .getState(new ValueStateDescriptor<>("myStateLastModified", Long.class));
    }

    @Override
    public void processElement(List<OpDoc> opDocList, KeyedProcessFunction<String, List<OpDoc>, OpDocsList>.Context ctx, Collector<OpDocsList> out) throws Exception {
        if(this.out == null){
            this.out = out;
        }

        log.debug("processElement start {}", opDocList);
        // The metric is counted once each time a batch starts on an empty buffer, including the
        // direct path below.
        if (stateSize.value() == 0) {
            messageReporterFactory.markProcessedTransactionEvent(getRuntimeContext().getMetricGroup());
            log.debug("processTransaction  size={}  stateValue == null", opDocList.size());
            // A list that is already large enough bypasses state entirely and becomes its own
            // batch. When batchWrite is 0 or less, every list takes this path.
            if(opDocList.size() >= batchWrite){
                out.collect(new OpDocsList().addAll(opDocList));
                return;
            }

        }
        else {

            log.debug("processElement size={} stateValue is not null ", opDocList.size());

        }
        // Example with batchWrite 100: lists of 40 and 30 are buffered (70 in total, with timers
        // set), then a list of 50 brings the total to 120, and all 120 docs are emitted as one
        // batch.
        listState.addAll(opDocList);
        stateSize.update(stateSize.value() + opDocList.size());
            log.debug("processElement size={} stateValue after addAll {} ", opDocList, stateSize.value());

            if (stateSize.value() >= batchWrite) {
                addStateToCollector();
                log.debug("processElement {} batch size reached ", opDocList);
            }
            else {
                // The last-modified time and the timer are updated only while the buffer stays
                // below the threshold. An empty incoming list on an empty buffer still sets a
                // timer, and that timer later finds nothing to emit.
                stateLastModified.update(System.currentTimeMillis());
                log.debug("processElement size={} batch size not reached stateValue {} ", opDocList, stateSize.value());

                log.debug("processElement time is {}", System.currentTimeMillis());
                log.debug("set timer for {}", new Date(stateLastModified.value() + inactivityTimeout));
                ctx.timerService().registerProcessingTimeTimer(stateLastModified.value() + inactivityTimeout);
            }


    }


    @SneakyThrows
    private void addStateToCollector(){

        // Emits the buffered docs in insertion order, then clears the buffer and resets the size
        // to 0.
        OpDocsList opDocsList = new OpDocsList();
        listState.get().forEach(opDocsList::add);
        out.collect(opDocsList);

        listState.clear();
        stateSize.update(0);

    }

    @Override
    public void onTimer(long timestamp, OnTimerContext ctx, Collector<OpDocsList> out) throws Exception {
        log.debug("timer timestamp is {}", timestamp);
        if(this.out == null){
            this.out = out;
        }
        // Timers that fire before the latest deadline, or after a size-triggered flush, emit
        // nothing.
        if (stateSize.value() > 0  && (timestamp >= stateLastModified.value() + inactivityTimeout)) {
            log.debug("emit the state on timeout");
            addStateToCollector();
        }
    }

    @Override
    public void finish() throws Exception {
        if(out != null && stateSize.value() > 0){
            addStateToCollector();
        }
    }

}
