/*
 * Writes each batch of OpDocs to an MVCC-enabled space as one MvccOnePhaseTask per partition, all
 * sharing the generations state taken from ZooKeeper at the start of the batch. Callbacks run
 * asynchronously, and each removes its partition from the inherited runningTasks under syncObject.
 * The callback that empties the set completes the generation if no task failed, then notifies
 * syncObject. The constructor opens an admin connection and initializes the generations state
 * before any batch is written, and close releases that connection after the superclass.
 */
package com.mileren.di.processor.models.sink;

import com.mileren.async.AsyncResult;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.SpacePipelineConfig;
import com.mileren.di.processor.models.GigaSpaceSingleton;
import com.mileren.di.processor.models.aggregate.PartitionIdGenerator;
import com.mileren.di.processor.models.mapper.OpDocsList;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationTimeReporterFactory;
import com.mileren.di.processor.models.task.OpDoc;
import com.mileren.di.processor.models.task.mvcc.MvccOnePhaseResult;
import com.mileren.di.processor.models.task.mvcc.MvccOnePhaseTask;
import com.mileren.document.SpaceDocument;
import com.mileren.internal.server.space.ZooKeeperMVCCHandler;
import com.mileren.internal.server.space.mvcc.MVCCGenerationsState;
import com.mileren.internal.server.space.mvcc.exception.MVCCGenerationStateException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.flink.metrics.groups.SinkWriterMetricGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openspaces.admin.AdminFactory;
import org.openspaces.admin.internal.admin.DefaultAdmin;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.executor.mvcc.protocol.AbstractMVCCProtocolTaskResult;

public class MvccSpaceSinkTaskWriter extends SpaceSinkTaskWriter {

    private static final Logger log = LogManager.getLogger(MvccSpaceSinkTaskWriter.class);

    /**
     * Supplies the generations state for each batch and records each successfully completed
     * generation.
     */
    private final ZooKeeperMVCCHandler mvccZkHandler;
    private DefaultAdmin admin;

    public MvccSpaceSinkTaskWriter(
            SinkWriterMetricGroup sinkWriterMetricGroup,
            FullProcessorConfig pipelineExtractionConfig,
            GigaSpaceSingleton gigaSpaceSingleton,
            SpaceOperationReporterFactory spaceOperationReporterFactory,
            SpaceOperationTimeReporterFactory spaceOperationTimeReporterFactory,
            FailedOpDocSender failedOpDocSender,
            MessageReporterFactory messageReporterFactory,
            PartitionIdGenerator partitionIdGenerator
    ) {
        super(sinkWriterMetricGroup,
                pipelineExtractionConfig,
                gigaSpaceSingleton,
                spaceOperationReporterFactory,
                spaceOperationTimeReporterFactory,
                failedOpDocSender,
                messageReporterFactory,
                partitionIdGenerator);
        // A RemoteException from the admin or the state initialization is rethrown unchecked as
        // MVCCGenerationStateException, so a writer that cannot reach the ZooKeeper state is never
        // constructed.
        try {
            SpacePipelineConfig spaceConfig = pipelineExtractionConfig.getPipelineConfig().getSpaceConfig();
            this.mvccZkHandler = createMvccZkHandler(spaceConfig);
            // Runs before any call to getNextGenerationsState in startAllPartitionsTasks.
            mvccZkHandler.initMVCCGenerationsState();
        } catch (RemoteException e) {
            throw new MVCCGenerationStateException("Failed to initialize zookeeper attributeStore for mvcc", e);
        }
    }

    private ZooKeeperMVCCHandler createMvccZkHandler(SpacePipelineConfig spaceConfig) throws RemoteException {
        // The admin finds the cluster through the lookup locators and groups of the space
        // configuration.
        AdminFactory adminFactory = new AdminFactory()
                .addLocators(spaceConfig.getLookupLocators())
                .addGroups(spaceConfig.getLookupGroups());
        // The cast is needed because getAttributeStore is reached only through DefaultAdmin. The
        // admin is kept for the handler's use and closed with the writer.
        admin = (DefaultAdmin) adminFactory.create();
        return new ZooKeeperMVCCHandler(admin.getAttributeStore(), spaceConfig.getSpaceName());
    }

    @Override
    protected void startAllPartitionsTasks(OpDocsList data, GigaSpace gigaSpace) {
        // One generation is drawn per batch, and every partition task of this batch is built with
        // this same state object.
        MVCCGenerationsState generationsState = mvccZkHandler.getNextGenerationsState();
        // Shared by all callbacks of this batch: any exception or failed task clears it, and it
        // decides only whether the last callback completes the generation.
        final AtomicBoolean generationCompletedSuccessfully = new AtomicBoolean(true);
        // If every partition list is empty, no task is sent and no callback runs, so the
        // generation drawn above is never completed by this method.
        for (Map.Entry<Integer, List<OpDoc>> entry : createDataPerPartition(data).entrySet()) {
            List<OpDoc> partitionOpDocs = entry.getValue();
            // Skip in case no documents were sent for the partition
            if (partitionOpDocs.isEmpty()) {
                continue;
            }
            final MvccOnePhaseTask task = createTask(partitionOpDocs, generationsState);
            // All documents in the list share the partition key, so the first document's routing
            // value directs the whole task.
            final SpaceDocument spaceDocument = partitionOpDocs.get(0).getSpaceDocument();
            final Object routingValue = getRoutingValue(spaceDocument, gigaSpace);

            int partitionId = entry.getKey();
            synchronized (syncObject) {
                // When invoke callback handler partitionId might not be  yet stored.
                // Save partition ID in job running task.
                runningTasks.add(partitionId);
            }

            // Start of the client-side round trip, reported alongside the server's execution time.
            final long startExecuteTime = System.currentTimeMillis();
            log.debug("[{}] startAllPartitionsTasks, executed task [{}], space documents count [{}]",
                    jobName, task, partitionOpDocs.size());
            // The callback may run on another thread after this loop has moved on or finished; the
            // generation is read from the shared state when it runs.
            // A task that could not be sent takes its id out again.
            try {
                gigaSpace.execute(task, routingValue, result ->
                        resultHandler(partitionId, startExecuteTime, partitionOpDocs.size(),
                                result, generationsState.getNextGeneration(), generationCompletedSuccessfully));
            } catch (RuntimeException e) {
                synchronized (syncObject) {
                    runningTasks.remove(partitionId);
                }
                // Tasks already sent for earlier partitions keep running, and their callbacks
                // still remove their ids as usual.
                throw e;
            }
            log.debug("Sent a task with {} documents to partition ID {}", partitionOpDocs.size(), partitionId);
        }
    }

    private void resultHandler(
            int partitionId,
            long startExecuteTime,
            int numOfObjects,
            AsyncResult<AbstractMVCCProtocolTaskResult> asyncResult,
            long nextGeneration,
            AtomicBoolean generationCompletedSuccessfully
    ) {

        // Taken before any logging or metric work, so the round trip excludes time spent in this
        // handler.
        final long endExecuteTime = System.currentTimeMillis();
        Exception exception = asyncResult.getException();
        log.debug("[{}] , resultHandler, exception [{}]", jobName, exception);
        try {
            // An exception yields no result object, so no metrics are reported for this partition.
            if (exception != null) {
                generationCompletedSuccessfully.set(false);
                log.error("Partition ID {} task completed with exception.", partitionId);
                log.error(exception.getMessage(), exception);
                handleErrorDuringSpaceTaskExecution(exception.getMessage());
            } else {
                // No exception - task completed both successfully and with errors
                MvccOnePhaseResult result = (MvccOnePhaseResult) asyncResult.getResult();
                // A failed task still returns its counts; its own exception supplies the message
                // for error handling, and metrics are reported below either way.
                if (result.isFailedTask()) {
                    generationCompletedSuccessfully.set(false);
                    log.error("Partition ID {} task completed. Success count {}, failed count {}", partitionId, result.getSuccess(), result.getFailed());
                    handleErrorDuringSpaceTaskExecution(result.getException().getMessage());
                } else {
                    log.debug("[{}] partition ID [{}] task completed. Success count [{}], failed count [{}]",
                            jobName, partitionId, result.getSuccess(), result.getFailed());
                }
                // Passes the server-side execution time, the client round trip (end minus start,
                // for example 1250 - 1000 = 250 ms) and the number of documents sent.
                reportSpaceOperationsTimeMetrics(partitionId, result.getExecutionTime(), endExecuteTime - startExecuteTime, numOfObjects);
                reportSpaceOperationsMetrics(partitionId, result);
            }
        } finally {
            // Every partition leaves runningTasks, the failed ones included.
            synchronized (syncObject) {
                runningTasks.remove(partitionId);
                // Only the callback that removes the last id acts here; with three partitions, the
                // first two callbacks just remove their ids.
                if (runningTasks.isEmpty()) {
                    // A failure in any partition leaves the generation uncompleted, but the waiter
                    // is still notified.
                    if (generationCompletedSuccessfully.get()) {
                        mvccZkHandler.completeGeneration(nextGeneration, Set.of(nextGeneration));
                    }
                    // notify wakes a single thread waiting on syncObject, and only after the whole
                    // batch has drained.
                    syncObject.notify();
                }
            }
        }
    }

    @Override
    public void close() {
        // The superclass closes first while the admin is still open, and the admin is closed last.
        super.close();
        admin.close();
    }

    /**
     * Retries, retry interval and operation policy come from the job configuration. The shared
     * generations state goes to every task of the batch.
     */
    private MvccOnePhaseTask createTask(List<OpDoc> partitionOpDocs, MVCCGenerationsState generationsState) {
        log.debug("createTask MVCC task, reconciliationPolicy=" + reconciliationPolicy + ", jobType=" + jobType);
        return new MvccOnePhaseTask(
                partitionOpDocs,
                jobConfig.getRetries(),
                jobConfig.getRetryIntervalMillis(),
                jobConfig.getSpaceOperationPolicy(),
                generationsState
        );
    }
}
