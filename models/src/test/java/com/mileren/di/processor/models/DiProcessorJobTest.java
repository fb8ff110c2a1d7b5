/*
 * Drives whole job runs end to end. Each test loads the sample pipeline config and gives it a
 * fresh space name. It then feeds CDC JSON strings as Kafka consumer records through
 * DiProcessorJob.build on a local environment with parallelism 1. Finally it checks the meters
 * captured by RecordingReporter and the documents read back from the space by the config's space
 * name. The run helper clears the static meters before building the job, so each assertion sees
 * only its own run. One test wires the sink alone, to see a batch that cannot be sent end the job.
 */
package com.mileren.di.processor.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.JobType;
import com.mileren.di.mdm.models.pipeline.ReconciliationPolicy;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicyEnum;
import com.mileren.di.processor.models.aggregate.RoutingPartitionIdGenerator;
import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.data.DIHStreaming_DELETED;
import com.mileren.di.processor.models.exception.DiProcessorException;
import com.mileren.di.processor.models.exception.DiProcessorSpaceTaskExecutionException;
import com.mileren.di.processor.models.mapper.OpDocsList;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationTimeReporterFactory;
import com.mileren.di.processor.models.sink.LoggingFailedOpDocSender;
import com.mileren.di.processor.models.sink.SpaceSink;
import com.mileren.di.processor.models.task.OpDoc;
import com.mileren.document.SpaceDocument;
import com.mileren.internal.server.space.SpaceImpl;
import com.mileren.query.IdQuery;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

import static com.mileren.di.processor.models.RecordingReporter.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the job's operators as DiProcessorJob joins them, on records fed from a bounded source in
 * place of Kafka, against the in-memory stand-in space. The meters of each run are recorded.
 */
class DiProcessorJobTest {
    /**
     * Shared by all tests so each config gets a distinct space name: incrementAndGet starts at 1,
     * so the first call names test-space-1. Runs therefore never read documents written by another
     * test.
     */
    private static final AtomicInteger SPACES = new AtomicInteger();

    private static FullProcessorConfig config(JobType jobType, ReconciliationPolicy policy) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root, where config/pipeline.json resolves.
        FullProcessorConfig config = new ObjectMapper().readValue(new File("config/pipeline.json"), FullProcessorConfig.class);
        config.getPipelineConfig().getSpaceConfig().setSpaceName("test-space-" + SPACES.incrementAndGet());
        config.setJobType(jobType);
        // A null policy is passed through as is; tests that don't reconcile pass null.
        config.setReconciliationPolicy(policy);
        return config;
    }

    /**
     * Each value becomes a record on one topic and partition, with its offset taken from the list
     * size, so offsets run 0, 1, 2 in feed order. A null value stays a null record value instead
     * of failing at getBytes.
     */
    private static void run(FullProcessorConfig config, String... values) throws Exception {
        List<ConsumerRecord> records = new ArrayList<>();
        for (String value : values) {
            records.add(new ConsumerRecord<>("cdc-events", 0, records.size(), null, value == null ? null : value.getBytes()));
        }
        // The meter map is static and keeps entries after a run ends, so it is cleared first;
        // otherwise counts from an earlier test would add into this run's sums.
        RecordingReporter.METERS.clear();
        // The reporter is registered by factory class name under the name recording, which is how
        // RecordingReporter receives the meters of this job.
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(
                Configuration.fromMap(Map.of("metrics.reporter.recording.factory.class", RecordingReporter.class.getName())));
        // One subtask per operator keeps records in the order they were fed, which the update and
        // delete assertions rely on.
        env.setParallelism(1);
        DiProcessorJob.build(env.fromCollection(records, TypeInformation.of(ConsumerRecord.class)), config);
        // Blocks until the bounded source is drained and the job ends, so the assertions after run
        // see every write; a failing job surfaces here as an exception.
        env.execute();
    }

    /**
     * Builds one orders message whose before and after images are the same row. For example, id 1
     * gives customer c1. Only the op, the txId, the time of day and the amount vary per call.
     */
    private static String order(String op, String tx, String ts, int id, String amount) {
        // amount is written as a JSON string, so the BigDecimal read back from the space comes
        // from the job's conversion.
        String image = "{\"id\":" + id + ",\"customer\":\"c" + id + "\",\"amount\":\"" + amount + "\"}";
        return "{\"op\":\"" + op + "\",\"schema\":\"sales\",\"table\":\"orders\",\"txId\":\"" + tx + "\",\"ts\":\"2026-12-24 "
                + ts + ".000\",\"before\":" + image + ",\"after\":" + image + "}";
    }

    /**
     * An insert into customers keyed by code, alone in transaction tx5; tests replace tx5 to move
     * it into another transaction.
     */
    private static final String CUSTOMER = "{\"op\":\"I\",\"schema\":\"sales\",\"table\":\"customers\",\"txId\":\"tx5\","
            + "\"ts\":\"2026-12-24 10:04:00.000\",\"after\":{\"code\":\"acme\",\"name\":\"Acme\"}}";

    /**
     * The space type declares amount a String, so the space refuses every Order with a BigDecimal.
     */
    private static FullProcessorConfig refusingOrders(FullProcessorConfig config) {
        // Indexes 0 and 2 depend on the order of types and properties in the sample config: the
        // first space type and its third property.
        config.getSpaceTypes().get(0).getProperties().get(2).setJavaType(JavaTypeEnum.String);
        return config;
    }

    private static SpaceImpl space(FullProcessorConfig config) {
        // The space is found by the name the config carries, so two configs that share a space
        // config reach the same space.
        return SpaceImpl.find(config.getPipelineConfig().getSpaceConfig().getSpaceName());
    }

    private static SpaceDocument order(FullProcessorConfig config, int id) {
        // A null result means no Order with that id is held.
        return (SpaceDocument) space(config).read(new IdQuery<>("Order", id), null);
    }

    @Test
    void cdcInsertUpdateDeleteReachTheSpaceAndBadRecordsAreSkipped() throws Exception {
        // CDC job without reconciliation. Each bad record must be counted under one error cause
        // and dropped, while the good orders are inserted, updated and deleted.
        FullProcessorConfig config = config(JobType.CDC, null);
        // Feed order: two inserts in tx1, then broken JSON, an empty string and a null value. Next
        // come an invoices table, a message with no table field and an amount given as a JSON
        // object. Last are an update of order 1 and a delete of order 2.
        run(config,
                order("I", "tx1", "10:00:00", 1, "10.50"),
                order("I", "tx1", "10:00:00", 2, "20.00"),
                "{broken json",
                "",
                null,
                "{\"op\":\"I\",\"schema\":\"sales\",\"table\":\"invoices\",\"txId\":\"tx2\",\"ts\":\"2026-12-24 10:00:00.000\"}",
                "{\"op\":\"I\",\"schema\":\"sales\",\"txId\":\"tx2\"}",
                order("I", "tx2", "10:00:00", 3, "3.00").replace("\"3.00\"", "{\"v\":3}"),
                order("U", "tx3", "10:01:00", 1, "12.75"),
                order("D", "tx4", "10:02:00", 2, "20.00"));

        // Each of the four causes must count exactly one record in this run.
        for (String cause : List.of("PARSE_MESSAGE", "TABLE_NOT_CONFIGURED", "MISSING_TABLE_NAME", "PARTIAL_PATH")) {
            assertEquals(1, count("errorCause." + cause + ".errorMessageNumber"), cause);
        }
        assertEquals(3, count("failedReadMessageNumber"));
        // Three orders inserts were fed but only two count as read, so the insert whose amount is
        // an object stops before this meter.
        assertEquals(2, count("tableName.orders.operation.INSERT.readMessageNumber"));
        assertEquals(2, count("typeName.Order.operation.INSERT.spaceSuccessOperationNumber"));
        assertEquals(1, count("typeName.Order.operation.UPDATE.spaceSuccessOperationNumber"));
        assertEquals(1, count("typeName.Order.operation.DELETE.spaceSuccessOperationNumber"));
        // count sums by suffix, so this covers every type and operation: no write of the run was
        // refused.
        assertEquals(0, count("spaceFailedOperationNumber"));

        // No customer was fed, yet the test expects the Customer type to exist in the space.
        assertNotNull(space(config).getTypeDescriptor("Customer"));
        // Order 1 holds the update's amount as a BigDecimal, so the update was applied after its
        // insert.
        assertEquals(new BigDecimal("12.75"), order(config, 1).getProperty("amount"));
        assertEquals(1798106460000L, order(config, 1).getProperty("ZZ_META_DI_TIMESTAMP"));
        // The tx4 delete removed order 2.
        assertNull(order(config, 2));
    }

    @Test
    void refusedWriteIsSkippedUnderSkipAndStopsTheJobUnderStop() throws Exception {
        // Left at the sample config's failed-operation policy, the refused Order is counted as
        // failed and the Customer fed after it is still written.
        FullProcessorConfig skip = refusingOrders(config(JobType.CDC, null));
        run(skip, order("I", "tx1", "10:00:00", 1, "1.00"), CUSTOMER);
        assertNotNull(space(skip).read(new IdQuery<>("Customer", "acme"), null));
        assertEquals(1, count("typeName.Order.operation.INSERT.spaceFailedOperationNumber"));
        assertEquals(1, count("typeName.Customer.operation.INSERT.spaceSuccessOperationNumber"));

        // A second config, with its own space, where a failed operation is set to STOP.
        FullProcessorConfig stop = refusingOrders(config(JobType.CDC, null));
        stop.getJobConfig().getSpaceOperationPolicy().setFailedOperation(SpaceOperationPolicyEnum.STOP);
        Exception e = assertThrows(Exception.class, () -> run(stop, order("I", "tx1", "10:00:00", 1, "1.00")));
        // The job's exception wraps the task failure, so the check walks the cause chain.
        assertTrue(hasCause(e, DiProcessorSpaceTaskExecutionException.class), "stopped by the space task failure");
    }

    @Test
    void transactionalBatchWithARefusedWriteLeavesNoneOfItsWrites() throws Exception {
        FullProcessorConfig config = refusingOrders(config(JobType.CDC, null));
        // With transactional operations on, the Customer is moved into tx1 beside the refused
        // Order. The test expects none of that batch's writes to remain, so the Customer, though
        // valid, is absent.
        config.getJobConfig().setTransactionalOperations(true);
        run(config, CUSTOMER.replace("tx5", "tx1"), order("I", "tx1", "10:00:00", 1, "1.00"));
        assertNull(space(config).read(new IdQuery<>("Customer", "acme"), null));
    }

    @Test
    void initialLoadKeepsRowsDeletedByCdcOutAndRecoveryAppliesOnlyNewerRows() throws Exception {
        // Three stages: first a CDC delete of order 1 under INITIAL_LOAD reconciliation leaves a
        // deletion marker keyed by type and id plus the pipeline id.
        FullProcessorConfig cdc = config(JobType.CDC, ReconciliationPolicy.INITIAL_LOAD);
        run(cdc, order("D", "tx1", "10:00:00", 1, "1.00"));
        assertNotNull(space(cdc).read(new DIHStreaming_DELETED("Order|1", cdc.getPipelineId()), null));

        FullProcessorConfig load = config(JobType.INITIAL_LOAD, ReconciliationPolicy.INITIAL_LOAD);
        // The load config takes over the CDC config's space config, so it writes into the same
        // space and sees the marker.
        load.getPipelineConfig().setSpaceConfig(cdc.getPipelineConfig().getSpaceConfig());
        run(load, order("I", "tx2", "09:00:00", 1, "1.00"), order("I", "tx2", "09:00:00", 3, "3.00"));
        // Order 1 stays out because of its marker, while order 3, which has none, is loaded.
        assertNull(order(load, 1));
        assertNotNull(order(load, 3));

        // Timestamp recovery in a new space: order 5 at 10:05 comes first, then an older 10:01
        // write for the same id, which is not applied, so 5.05 stays.
        FullProcessorConfig recovery = config(JobType.RECOVERY, ReconciliationPolicy.TIMESTAMP);
        run(recovery, order("I", "tx1", "10:05:00", 5, "5.05"), order("I", "tx2", "10:01:00", 5, "5.01"));
        assertEquals(new BigDecimal("5.05"), order(recovery, 5).getProperty("amount"));
    }

    @Test
    void mvccWriterAppliesTheBatchInOrder() throws Exception {
        FullProcessorConfig config = config(JobType.CDC, null);
        // The property is set only around the first lookup of this config's space and cleared in
        // finally, so it cannot leak into later tests.
        System.setProperty("space.mvcc", "true");
        try {
            space(config);
        } finally {
            System.clearProperty("space.mvcc");
        }
        // Order 2 is inserted in tx1 and deleted in tx2. Applied in order, it exists before the
        // delete, so only order 1 remains.
        run(config, order("I", "tx1", "10:00:00", 1, "1.00"), order("I", "tx1", "10:00:00", 2, "2.00"),
                order("D", "tx2", "10:01:00", 2, "2.00"));
        assertNotNull(order(config, 1));
        assertNull(order(config, 2));
    }

    @Test
    void batchThatCannotBeSentToTheSpaceFailsTheJob() throws Exception {
        FullProcessorConfig config = config(JobType.CDC, null);
        String spaceName = config.getPipelineConfig().getSpaceConfig().getSpaceName();
        // An insert of a type the space has no descriptor for.
        OpDoc unknownType = new OpDoc(CdcOperationEnum.INSERT, new SpaceDocument("Unknown", new HashMap<>(Map.of("id", 1))),
                new ArrayList<>(List.of("id")), "id", "tx1");
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // DiProcessorJob is bypassed: the sink is wired straight to a one-element source of
        // OpDocsList, with each reporter factory built from the space name or the pipeline id and
        // 60.
        env.fromCollection(List.of(new OpDocsList().add(unknownType)), TypeInformation.of(OpDocsList.class))
                .sinkTo(new SpaceSink(new GigaSpaceSingleton(config), config,
                        new SpaceOperationReporterFactory(spaceName, config.getPipelineId(), 60),
                        new SpaceOperationTimeReporterFactory(spaceName, config.getPipelineId(), 60),
                        new LoggingFailedOpDocSender(), new MessageReporterFactory(config.getPipelineId(), 60),
                        new RoutingPartitionIdGenerator()));
        // A batch the sink cannot send must end the job with a DiProcessorException somewhere in
        // the cause chain, rather than be counted and skipped.
        assertTrue(hasCause(assertThrows(Exception.class, env::execute), DiProcessorException.class));
    }

    private static boolean hasCause(Throwable e, Class<?> type) {
        // The walk starts at e itself, so a match on the outer exception counts too; it stops when
        // getCause returns null.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
