/*
 * Keyed Flink function that groups consecutive OpDocs for each key into lists that share one
 * transaction id. A buffered list is emitted when a different transaction id arrives, when it
 * reaches maxTransactionSize, when a processing-time inactivity timer fires, or at finish. Each
 * key keeps its own buffer, size, last-modified time and current transaction id in Flink state.
 * The collector is cached in a field so the private flush can emit from any callback. When
 * aggregation is disabled, every OpDoc is emitted alone as a one-element list.
 */
package com.mileren.di.processor.models.aggregate;

import com.mileren.di.mdm.models.pipeline.JobConfig;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.models.task.OpDoc;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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

public class AggregateOpDocByTransactionId extends KeyedProcessFunction<String, OpDoc, List<OpDoc>> implements SinkFunction<OpDoc> {
    private static final Logger log = LogManager.getLogger(AggregateOpDocByTransactionId.class);

    private final int maxTransactionSize;
    private final boolean aggregationByTransactionIdEnabled;
    private final long inactivityTimeout;
    private ValueState<Integer> stateSize;
    private ValueState<Long> stateLastModified;
    private ListState<OpDoc> listState;
    private ValueState<String> stateTransactionId;
    private final MessageReporterFactory messageReporterFactory;
    /**
     * Cached from the first processElement or onTimer call. finish emits nothing if neither has
     * run.
     */
    private Collector<List<OpDoc>> out;


    public AggregateOpDocByTransactionId(JobConfig jobConfig, MessageReporterFactory messageReporterFactory) {
        this.inactivityTimeout = jobConfig.getTransactionInactivityTimeout();
        // Aggregation is on only when allowSplitTransaction is explicitly false. A null or true
        // value disables it.
        this.aggregationByTransactionIdEnabled = jobConfig.getAllowSplitTransaction() != null && !jobConfig.getAllowSplitTransaction();
        this.maxTransactionSize = jobConfig.getMaxTransactionSize();
        this.messageReporterFactory = messageReporterFactory;

    }


    @Override
    public void open(Configuration parameters) {
        listState = getRuntimeContext()
                .getListState(new ListStateDescriptor<>("myState", OpDoc.class));
        // The default of 0 makes value() return 0 rather than null for a new key. The
        // last-modified time and the transaction id have no default and stay null until they are
        // set.
        stateSize = getRuntimeContext()
                .getState(new ValueStateDescriptor<>("myStateSize", Integer.class, 0));
        stateLastModified = getRuntimeContext()
                .getState(new ValueStateDescriptor<>("myStateLastModified", Long.class));
        stateTransactionId = getRuntimeContext()
                .getState(new ValueStateDescriptor<>("myStateTransactionId", String.class));
    }

    @Override
    public void processElement(OpDoc opDoc, KeyedProcessFunction<String, OpDoc, List<OpDoc>>.Context ctx, Collector<List<OpDoc>> out) throws Exception {
        if(this.out == null){
            this.out = out;
        }
        if (!aggregationByTransactionIdEnabled) {
            out.collect(Lists.newArrayList(opDoc));
            return;
        }
        // An OpDoc without a transaction id first flushes the buffer, if any, keeping order, then
        // goes out alone.
        if (opDoc.getTransactionId() == null) {
           if (stateSize.value() > 0) {
               addStateToCollector();
           }
           out.collect(Lists.newArrayList(opDoc));
            return;
        }
        log.debug("processElement start {}", opDoc);
        // An empty buffer means a new transaction starts here, so it is counted and its id
        // recorded.
        if (stateSize.value() == 0) {
                messageReporterFactory.markProcessedTransactionEvent(getRuntimeContext().getMetricGroup());
                log.debug("processElement {}  stateValue == null", opDoc.getTransactionId());
                stateTransactionId.update(opDoc.getTransactionId());
        } else {
                log.debug("processElement {} ", opDoc.getTransactionId());
                // The old transaction is flushed before the id is replaced, so an emitted list
                // never mixes ids. The new doc is then added to the now empty buffer.
                if (!Objects.equals(stateTransactionId.value(), opDoc.getTransactionId())) {
                    log.debug("processElement {} different transaction ids stateValue {}", opDoc.getTransactionId(), stateTransactionId.value());
                    messageReporterFactory.markProcessedTransactionEvent(getRuntimeContext().getMetricGroup());
                    addStateToCollector();
                    stateTransactionId.update(opDoc.getTransactionId());
                }
            }
            listState.add(opDoc);

        stateSize.update(stateSize.value() + 1);

        // Equality means the flush happens exactly at the limit. With a limit of 3, docs A1 to A3
        // emit [A1, A2, A3] and clear the id, so an A4 with the same id counts as a new
        // transaction event. A limit below 1 is never matched.
        if(stateSize.value() == maxTransactionSize){
            addStateToCollector();
        }

        // A new timer is registered for every element. With a timeout of 5000 and docs at 1000 and
        // 3000, the timer at 6000 finds 6000 < 8000 and does nothing, and the timer at 8000 emits
        // the buffer.
        stateLastModified.update(System.currentTimeMillis());
        log.debug("processElement time is {}", System.currentTimeMillis());
        log.debug("set timer for {}", new Date(stateLastModified.value() + inactivityTimeout));
        ctx.timerService().registerProcessingTimeTimer(stateLastModified.value() + inactivityTimeout);
    }


    @SneakyThrows
    private void addStateToCollector(){
        List<OpDoc> opDocsList = new ArrayList<>();
        listState.get().forEach(opDocsList::add);
        out.collect(opDocsList);
        listState.clear();
        stateSize.update(0);
        stateTransactionId.clear();

    }

    @Override
    public void onTimer(long timestamp, OnTimerContext ctx, Collector<List<OpDoc>> out) throws Exception {
        log.debug("timer timestamp is {}", timestamp);
        log.debug("opDocListWithTimestamp.lastModified + inactivityTimeout ={}", stateLastModified.value() + inactivityTimeout);
        if(this.out == null){
            this.out = out;
        }
        // The deadline check skips timers made stale by later elements, and the size check skips
        // buffers already flushed by size or by a change of id.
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
