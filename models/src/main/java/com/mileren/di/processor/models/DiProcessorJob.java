/*
 * Builds and runs a streaming Flink job for one pipeline. main checks its three arguments, reads
 * the pipeline configuration from JSON, sets up a Kafka source and hands the stream to build,
 * which chains the mapping, aggregation and sink operators in a fixed order. build only wires the
 * graph; nothing runs until env.execute is called. The GigaSpaceSingleton and the message reporter
 * factory are created once in build and passed to several operators.
 */
package com.mileren.di.processor.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.processor.models.aggregate.AggregateOpDocByTransactionId;
import com.mileren.di.processor.models.aggregate.AggregateOpDocToBatch;
import com.mileren.di.processor.models.aggregate.RoutingPartitionIdGenerator;
import com.mileren.di.processor.models.mapper.ErrorLogger;
import com.mileren.di.processor.models.mapper.KafkaTableRowMapper;
import com.mileren.di.processor.models.mapper.OpDocTupleFlatMapper;
import com.mileren.di.processor.models.mapper.TableRowOpDocTupleMapper;
import com.mileren.di.processor.models.mapper.TableRowTuple;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationTimeReporterFactory;
import com.mileren.di.processor.models.sink.LoggingFailedOpDocSender;
import com.mileren.di.processor.models.sink.SpaceSink;
import com.mileren.di.processor.models.utils.JobUtils;

import java.io.File;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.configuration.GlobalConfiguration;
import org.apache.flink.connector.kafka.source.KafkaSource;
import org.apache.flink.connector.kafka.source.enumerator.initializer.OffsetsInitializer;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.util.OutputTag;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts one processor job: reads the topic from Kafka, maps records to table rows and operation
 * documents, aggregates them by transaction and into batches, and writes them to the space. Usage:
 * DiProcessorJob pipeline-config.json bootstrap-servers topic. Flink's configuration, such as its
 * metric reporters, is read from FLINK_CONF_DIR when that is set.
 */
public class DiProcessorJob {
    private static final Logger log = LogManager.getLogger(DiProcessorJob.class);

    /**
     * Handed to each reporter factory as its rate interval; the meter keys turn it into a
     * MeterView span, which Flink counts in seconds.
     */
    private static final int RATE_CALC_TIME_INTERVAL = 60;

    public static void main(String[] args) throws Exception {
        // Exit status 2 marks a usage error, before any configuration is read.
        if (args.length != 3) {
            System.err.println("Usage: DiProcessorJob <pipeline-config.json> <bootstrap-servers> <topic>");
            System.exit(2);
        }
        // Jackson maps the file onto FullProcessorConfig. A missing file, bad JSON or, with
        // Jackson's defaults, an unknown property throws out of main, so the job never starts.
        FullProcessorConfig config = new ObjectMapper().readValue(new File(args[0]), FullProcessorConfig.class);
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(GlobalConfiguration.loadConfiguration());
        // The consumer group is the pipeline id, so separate runs of one pipeline use the same
        // group. Unless state is restored, reading begins at the earliest offset of each
        // partition.
        KafkaSource<ConsumerRecord> source = KafkaSource.<ConsumerRecord>builder()
                .setBootstrapServers(args[1])
                .setTopics(args[2])
                .setGroupId(config.getPipelineId())
                .setStartingOffsets(OffsetsInitializer.earliest())
                .setDeserializer(new DiKafkaRecordDeserializationSchema())
                .build();
        // No watermarks are generated, so the stream carries no event time.
        build(env.fromSource(source, WatermarkStrategy.noWatermarks(), "kafka-" + args[2]), config);
        env.execute(JobUtils.getJobName(config));
    }

    /**
     * Joins the operators behind the given records. Both aggregations are keyed by the pipeline id,
     * so the operations keep their order, and the transaction aggregation sees each change of
     * transaction id.
     */
    public static void build(DataStream<ConsumerRecord> records, FullProcessorConfig config) {
        String pipelineId = config.getPipelineId();
        String spaceName = config.getPipelineConfig().getSpaceConfig().getSpaceName();
        // Created once here and given to both the op-doc mapper and the sink.
        GigaSpaceSingleton gigaSpaceSingleton = new GigaSpaceSingleton(config);
        MessageReporterFactory messageReporterFactory = new MessageReporterFactory(pipelineId, RATE_CALC_TIME_INTERVAL);
        // Records that the mapper sends under this tag leave the main stream and reach only the
        // BadRecordLogger sink below.
        OutputTag<String> badRecords = new OutputTag<>("bad-records", Types.STRING);

        SingleOutputStreamOperator<TableRowTuple> tableRows = records
                .process(new KafkaTableRowMapper(new ErrorLogger(), badRecords, config, messageReporterFactory))
                .name("kafka-table-row-mapper");
        tableRows.getSideOutput(badRecords).addSink(new BadRecordLogger()).name("bad-records");
        // Each keyBy uses the constant pipeline id, so every element lands on the same key and on
        // the same parallel instance of each aggregator.
        tableRows
                .flatMap(new TableRowOpDocTupleMapper(config, gigaSpaceSingleton)).name("op-doc-tuple-mapper")
                .flatMap(new OpDocTupleFlatMapper()).name("op-doc-flat-mapper")
                .keyBy(opDoc -> pipelineId, Types.STRING)
                .process(new AggregateOpDocByTransactionId(config.getJobConfig(), messageReporterFactory)).name("aggregate-by-transaction")
                .keyBy(opDocs -> pipelineId, Types.STRING)
                .process(new AggregateOpDocToBatch(config, messageReporterFactory)).name("aggregate-to-batch")
                .sinkTo(new SpaceSink(gigaSpaceSingleton, config,
                        new SpaceOperationReporterFactory(spaceName, pipelineId, RATE_CALC_TIME_INTERVAL),
                        new SpaceOperationTimeReporterFactory(spaceName, pipelineId, RATE_CALC_TIME_INTERVAL),
                        new LoggingFailedOpDocSender(), messageReporterFactory, new RoutingPartitionIdGenerator()))
                .name("space-sink");
    }

    /**
     * Logs the raw value of each record that could not be mapped.
     */
    static class BadRecordLogger implements SinkFunction<String> {
        @Override
        public void invoke(String value, Context context) {
            // Logged at warn level, so the job keeps running and each unmapped record is visible
            // only in the log.
            log.warn("Bad record sent to side output: {}", value);
        }
    }
}
