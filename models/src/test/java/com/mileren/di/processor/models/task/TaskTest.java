/*
 * Runs Task and its reconciliation variants directly against a space with the sample config's
 * types registered, then reads documents and deletion markers back through the direct proxy. Each
 * test instance gets its own numbered space, so writes and markers never carry over between tests.
 * The tests cover the SKIP and STOP policies and the transactional abort. They also cover how CDC,
 * initial load and timestamp recovery decide from held documents and markers whether to write.
 */
package com.mileren.di.processor.models.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicy;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicyEnum;
import com.mileren.di.processor.models.GigaSpaceSingleton;
import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.data.DIHStreaming_DELETED;
import com.mileren.di.processor.models.data.MetadataHandler;
import com.mileren.document.SpaceDocument;
import com.mileren.query.IdQuery;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;

import static com.mileren.di.processor.models.cdc.CdcOperationEnum.DELETE;
import static com.mileren.di.processor.models.cdc.CdcOperationEnum.INSERT;
import static com.mileren.di.processor.models.cdc.CdcOperationEnum.UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs tasks as the sink hands them to the space: on the stand-in space, with the sample config's
 * types registered. A String amount is refused by the space, as Order declares a BigDecimal.
 */
class TaskTest {
    private static final AtomicInteger SPACES = new AtomicInteger();
    /**
     * The pipeline id that markers carry; every reconciliation task in a test passes the same one
     * so they see each other's markers.
     */
    private static final String PIPELINE = "orders-pipeline";

    private final GigaSpace space;

    TaskTest() throws Exception {
        FullProcessorConfig config = new ObjectMapper().readValue(new File("config/pipeline.json"), FullProcessorConfig.class);
        config.getPipelineConfig().getSpaceConfig().setSpaceName("task-test-" + SPACES.incrementAndGet());
        GigaSpaceSingleton singleton = new GigaSpaceSingleton(config);
        // The config's types are registered before any task runs, so Order documents can be
        // written.
        singleton.registerTypes();
        space = singleton.getGigaSpace();
    }

    private static SpaceOperationPolicy policy(SpaceOperationPolicyEnum failedOperation) {
        SpaceOperationPolicy policy = new SpaceOperationPolicy();
        policy.setFailedOperation(failedOperation);
        return policy;
    }

    /**
     * A null amount or timestamp is still put into the map; every doc has id as its single id
     * property and transaction tx1.
     */
    private static OpDoc order(CdcOperationEnum operation, int id, Object amount, Long timestamp) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("id", id);
        properties.put("amount", amount);
        properties.put(MetadataHandler.TIMESTAMP_COLUMN_NAME, timestamp);
        return new OpDoc(operation, new SpaceDocument("Order", properties), List.of("id"), "id", "tx1");
    }

    private TaskResult run(Task task) {
        // setSpace comes before execute, and failures are read from the returned result, which
        // execute gives back instead of throwing.
        task.setSpace(space);
        return task.execute();
    }

    private SpaceDocument held(int id) throws Exception {
        // Read with timeout 0; a null result means no Order with that id is held.
        return (SpaceDocument) space.getSpace().getDirectProxy().read(new IdQuery<>("Order", id), null, 0);
    }

    @Nested
    class FailurePolicy {
        @Test
        void skipRecordsTheRefusedDocAfterItsRetriesAndGoesOn() throws Exception {
            OpDoc refused = order(INSERT, 2, "x", null);
            // The refused insert of id 2 sits between a good insert and a delete of id 1, so under
            // SKIP the two good operations succeed and id 1 ends deleted.
            TaskResult result = run(new Task(List.of(order(INSERT, 1, BigDecimal.ONE, null), refused, order(DELETE, 1, null, null)),
                    1, 1, false, policy(SpaceOperationPolicyEnum.SKIP)));

            assertEquals(2, result.getSuccess());
            assertEquals(1, result.getFailed());
            assertNull(result.getErrorMessage());
            assertEquals(Map.of(new OperationsCountKey(INSERT, "Order"), 1, new OperationsCountKey(DELETE, "Order"), 1),
                    result.getSuccessOperationsCount());
            assertEquals(Map.of(new OperationsCountKey(INSERT, "Order"), 1), result.getFailedOperationsCount());
            assertEquals(refused, result.getFailedOpDocList().get(0).getOpDoc());
            // The space's refusal is recorded by the exception's class name.
            assertEquals(IllegalArgumentException.class.getName(), result.getFailedOpDocList().get(0).getExceptionClass());
            assertNull(held(1));
        }

        @Test
        void skipGivesEachRefusedDocItsOwnRetries() {
            // With a retry interval of 200 and two refused docs, each waits out its own retry, so
            // execution time is at least 2 × 200 = 400.
            TaskResult result = run(new Task(List.of(order(INSERT, 1, "x", null), order(INSERT, 2, "x", null)),
                    1, 200, false, policy(SpaceOperationPolicyEnum.SKIP)));

            assertEquals(2, result.getFailed());
            assertTrue(result.getExecutionTime() >= 400, "one retry interval per refused doc");
        }

        @Test
        void stopEndsTheTaskWithTheStopMessage() {
            // The refused doc comes first and STOP ends the task there, so the good insert of id 1
            // is not counted as a success.
            TaskResult result = run(new Task(List.of(order(INSERT, 2, "x", null), order(INSERT, 1, BigDecimal.ONE, null)),
                    1, 1, false, policy(SpaceOperationPolicyEnum.STOP)));

            assertTrue(result.getErrorMessage().endsWith("stopping consumption"), result.getErrorMessage());
            assertEquals(0, result.getSuccess());
        }

        @Test
        void transactionalBatchWithARefusedDocIsAbortedAndCountedAllFailed() throws Exception {
            // Transactional: the good insert of id 1 is rolled back with the refused one, both
            // count as failed and the task is marked failed.
            TaskResult result = run(new Task(List.of(order(INSERT, 1, BigDecimal.ONE, null), order(INSERT, 2, "x", null)),
                    1, 1, true, policy(SpaceOperationPolicyEnum.SKIP)));

            assertTrue(result.isFailedTask());
            assertEquals(2, result.getFailed());
            assertEquals(0, result.getSuccess());
            assertNotNull(result.getErrorMessage());
            assertNull(held(1));
        }
    }

    @Nested
    class Reconciliation {
        private final SpaceOperationPolicy skip = policy(SpaceOperationPolicyEnum.SKIP);

        @Test
        void cdcDeleteLeavesAMarkerWithTheDocTimestamp() throws Exception {
            // Insert then delete of id 1 at timestamps 100 and 200: the doc is removed and a
            // marker keyed Order|1 keeps the delete's 200.
            run(new ReconciliationCdcTask(List.of(order(INSERT, 1, BigDecimal.ONE, 100L), order(DELETE, 1, null, 200L)),
                    PIPELINE, 0, 1, false, skip));

            assertNull(held(1));
            DIHStreaming_DELETED marker = (DIHStreaming_DELETED) space.getSpace().getDirectProxy()
                    .read(new DIHStreaming_DELETED("Order|1", PIPELINE), null, 0);
            assertEquals(200L, marker.getTimestamp());
            // The marker's routing key is the hashCode of the id value, here Integer 1.
            assertEquals(Integer.valueOf(1).hashCode(), marker.getRoutingKey());
        }

        @Test
        void initialLoadSkipsIdsDeletedByCdcOrAlreadyInTheSpace() throws Exception {
            // Setup: a delete of id 1 leaves a marker, and id 2 is inserted with amount TEN.
            run(new ReconciliationCdcTask(List.of(order(DELETE, 1, null, 200L), order(INSERT, 2, BigDecimal.TEN, 200L)),
                    PIPELINE, 0, 1, false, skip));

            TaskResult result = run(new ReconciliationInitialLoadTask(List.of(order(INSERT, 1, BigDecimal.ONE, 100L),
                    order(INSERT, 2, BigDecimal.ONE, 100L), order(INSERT, 3, BigDecimal.ONE, 100L)), PIPELINE, 0, 1, false, skip));

            // All three count as success, yet id 1 stays out because of its marker and id 2 keeps
            // TEN because a doc was already held; only id 3 is new.
            assertEquals(3, result.getSuccess());
            assertNull(held(1));
            assertEquals(BigDecimal.TEN, held(2).getProperty("amount"));
            assertNotNull(held(3));
        }

        @Test
        void recoveryAppliesOnlyOperationsNewerThanTheHeldDocOrMarker() throws Exception {
            // Setup: id 1 is held with TEN at 200, and id 2 is deleted at 200, leaving a marker.
            run(new ReconciliationCdcTask(List.of(order(INSERT, 1, BigDecimal.TEN, 200L), order(DELETE, 2, null, 200L)),
                    PIPELINE, 0, 1, false, skip));

            // Neither the update of id 1 at 200, equal to the held doc's timestamp, nor the insert
            // with no timestamp replaces TEN. Id 2 at 150 is blocked by its 200 marker, while id
            // 3, with no doc or marker, is inserted even without a timestamp.
            run(new ReconciliationByTimestampTask(List.of(order(UPDATE, 1, BigDecimal.ONE, 200L), order(INSERT, 1, BigDecimal.ONE, null),
                    order(INSERT, 2, BigDecimal.ONE, 150L), order(INSERT, 3, BigDecimal.ONE, null)), PIPELINE, 0, 1, false, skip));
            assertEquals(BigDecimal.TEN, held(1).getProperty("amount"));
            assertNull(held(2));
            assertNotNull(held(3));

            // At 250 both operations are strictly newer than the held doc and the marker, so id 1
            // becomes ONE and id 2 is written.
            run(new ReconciliationByTimestampTask(List.of(order(UPDATE, 1, BigDecimal.ONE, 250L), order(INSERT, 2, BigDecimal.ONE, 250L)),
                    PIPELINE, 0, 1, false, skip));
            assertEquals(BigDecimal.ONE, held(1).getProperty("amount"));
            assertNotNull(held(2));
        }
    }
}
