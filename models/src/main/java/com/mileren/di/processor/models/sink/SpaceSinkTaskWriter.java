/*
 * Acts as a Flink sink writer that splits each OpDocsList batch by space partition, sends one task
 * per partition to the space asynchronously, and blocks until every partition's callback has
 * arrived. Documents that get partition id -1 are not sent; they are reported straight away as
 * failed. Each callback runs resultHandler, which records counts and timings, forwards failed
 * documents to failedOpDocSender, and removes its partition id from runningTasks under syncObject.
 * write waits on that object until the set is empty. A task failure sets stopIt only when the
 * failed-operation policy is STOP, and write then throws once all tasks are done.
 */
package com.mileren.di.processor.models.sink;

import com.mileren.async.AsyncResult;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.JobConfig;
import com.mileren.di.mdm.models.pipeline.JobType;
import com.mileren.di.mdm.models.pipeline.ReconciliationPolicy;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicyEnum;
import com.mileren.di.processor.models.GigaSpaceSingleton;
import com.mileren.di.processor.models.aggregate.PartitionIdGenerator;
import com.mileren.di.processor.models.exception.DiProcessorException;
import com.mileren.di.processor.models.exception.DiProcessorSpaceTaskExecutionException;
import com.mileren.di.processor.models.mapper.OpDocsList;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationTimeGauge;
import com.mileren.di.processor.models.metrics.SpaceOperationTimeMeterKey;
import com.mileren.di.processor.models.metrics.SpaceOperationTimeReporterFactory;
import com.mileren.di.processor.models.task.FailedOpDoc;
import com.mileren.di.processor.models.task.OpDoc;
import com.mileren.di.processor.models.task.ReconciliationByTimestampTask;
import com.mileren.di.processor.models.task.ReconciliationCdcTask;
import com.mileren.di.processor.models.task.ReconciliationInitialLoadTask;
import com.mileren.di.processor.models.task.Task;
import com.mileren.di.processor.models.task.TaskResult;
import com.mileren.di.processor.models.task.mvcc.MvccOnePhaseResult;
import com.mileren.di.processor.models.utils.JobUtils;
import com.mileren.document.SpaceDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.metrics.groups.SinkWriterMetricGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openspaces.core.GigaSpace;

public class SpaceSinkTaskWriter
        implements SinkWriter<OpDocsList> {
    private static final Logger log = LogManager.getLogger(SpaceSinkTaskWriter.class);

    /**
     * Set by handleErrorDuringSpaceTaskExecution on callback threads and read by the writer thread
     * after the wait, hence volatile. Nothing in this class sets stopIt back to false, so once it
     * is set every later non-empty write throws after its tasks finish.
     */
    private volatile boolean stopIt;
    private volatile String stopCause;

    private final GigaSpaceSingleton gigaSpaceSingleton;
    private final String pipelineId;
    private final SpaceOperationReporterFactory spaceOperationReporterFactory;
    private final FailedOpDocSender failedOpDocSender;
    private final MessageReporterFactory messageReporterFactory;
    private final PartitionIdGenerator partitionIdGenerator;
    protected final SinkWriterMetricGroup sinkWriterMetricGroup;
    /**
     * Lock and monitor for runningTasks: starting, removing and waiting all synchronize on it, and
     * the last removal wakes the waiting writer.
     */
    protected final Object syncObject = new Object();
    /**
     * Partition ids with a task in flight for the current batch. createDataPerPartition yields one
     * group per id, so each id is added at most once per batch.
     */
    protected final Set<Integer> runningTasks = new HashSet<>();
    protected final JobType jobType;
    protected final ReconciliationPolicy reconciliationPolicy;
    protected final SpaceOperationTimeReporterFactory spaceOperationTimeReporterFactory;
    protected final JobConfig jobConfig;
    protected final String jobName;

    /**
     * Copies job type, pipeline id, reconciliation policy and job config out of the processor
     * config. createGauges then queries the space's cluster info, so the space must be reachable
     * when the writer is built.
     */
    public SpaceSinkTaskWriter(SinkWriterMetricGroup sinkWriterMetricGroup,
                               FullProcessorConfig pipelineExtractionConfig,
                               GigaSpaceSingleton gigaSpaceSingleton,
                               SpaceOperationReporterFactory spaceOperationReporterFactory,
                               SpaceOperationTimeReporterFactory spaceOperationTimeReporterFactory,
                               FailedOpDocSender failedOpDocSender, MessageReporterFactory messageReporterFactory,
                               PartitionIdGenerator partitionIdGenerator) {
        this.sinkWriterMetricGroup = sinkWriterMetricGroup;
        this.gigaSpaceSingleton = gigaSpaceSingleton;
        this.jobType = pipelineExtractionConfig.getJobType();
        this.pipelineId = pipelineExtractionConfig.getPipelineId();
        this.reconciliationPolicy = pipelineExtractionConfig.getReconciliationPolicy();
        this.spaceOperationReporterFactory = spaceOperationReporterFactory;
        this.spaceOperationTimeReporterFactory = spaceOperationTimeReporterFactory;
        this.jobConfig = pipelineExtractionConfig.getJobConfig();
        this.failedOpDocSender = failedOpDocSender;
        this.jobName = JobUtils.getJobName(pipelineExtractionConfig);
        this.messageReporterFactory = messageReporterFactory;
        this.partitionIdGenerator = partitionIdGenerator;
        createGauges();
    }

    /**
     * Registers two gauges per partition, one for time spent on the space and one for total time,
     * both fed by spaceOperationTimeReporterFactory; with 4 partitions this makes 8 gauges for ids
     * 0 to 3.
     */
    private void createGauges() {
        var clusterInfo = gigaSpaceSingleton.getGigaSpace().getSpace().
                getDirectProxy().getSpaceClusterInfo();
        int numberOfPartitions = clusterInfo.getNumberOfPartitions();
        for (int partitionId = 0; partitionId < numberOfPartitions; partitionId++) {
            SpaceOperationTimeGauge spaceOperationSpaceTimeGauge =
                    new SpaceOperationTimeGauge(partitionId, SpaceOperationTimeGauge.SPACE_OPERATION_SPACE_TIME_RATE,
                            SpaceOperationTimeMeterKey.SPACE_OPERATION_TIME_ON_SPACE);
            SpaceOperationTimeGauge spaceOperationTotalTimeGauge =
                    new SpaceOperationTimeGauge(partitionId, SpaceOperationTimeGauge.SPACE_OPERATION_TOTAL_TIME_RATE,
                            SpaceOperationTimeMeterKey.SPACE_OPERATION_TIME_TOTAL);
            spaceOperationSpaceTimeGauge.createGauge(sinkWriterMetricGroup, spaceOperationTimeReporterFactory);
            spaceOperationTotalTimeGauge.createGauge(sinkWriterMetricGroup, spaceOperationTimeReporterFactory);
        }
    }

    /**
     * A DiProcessorSpaceTaskExecutionException reaches Flink as it is; any other exception is
     * logged and rethrown as a DiProcessorException, so the batch does not count as written.
     */
    @Override
    public void write(OpDocsList opDocsList, SinkWriter.Context context) {
        try {
            log.debug("write {}", opDocsList);
            // The counter decides emptiness, not the list size; a zero count returns before the
            // flush event is marked or any task is sent.
            var messageNumber = opDocsList.getCounter();
            if (messageNumber == 0) {
                log.info("[{}] No messages to flush to space", jobName);
                return;
            }
            messageReporterFactory.markSpaceFlushEvent(sinkWriterMetricGroup);
            // begin and end bracket both sending and waiting, so the logged time covers the
            // slowest partition's task.
            var begin = System.currentTimeMillis();
            GigaSpace space = gigaSpaceSingleton.getGigaSpace();
            startAllPartitionsTasks(opDocsList, space);
            // Waiting before checking stopIt makes sure every callback has had its chance to
            // record a STOP for this batch.
            waitForCompletionOfAllTasks();
            var end = System.currentTimeMillis();
            log.info("[{}] flush of {} messages to space took {} msec, shouldStopAfterTask = {}",
                    jobName,
                    messageNumber,
                    (end-begin),
                    stopIt);
            if (stopIt) {
                log.error("[{}] stopping job due to [{}] ", jobName, stopCause);
                throw new DiProcessorSpaceTaskExecutionException(stopCause);
            }

        } catch (DiProcessorSpaceTaskExecutionException e){
            throw e;
        } catch (Exception e) {
            log.error("failed to write to space ", e);
            throw new DiProcessorException("failed to write to space", e);
        }
    }

    @Override
    public void flush(boolean endOfInput){
    }

    /**
     * Returns at once when no task was started, e.g. when every document had an invalid routing
     * key. Otherwise resultHandler notifies once the last partition is removed, and the set is
     * checked again after each wakeup. An interrupt is handled like a task failure under the
     * configured policy, and the thread keeps its interrupt status.
     */
    void waitForCompletionOfAllTasks() {
        synchronized (syncObject) {
            try {
                while (!runningTasks.isEmpty()) {
                    //waiting for all tasks to finish
                    syncObject.wait();
                }
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
                handleErrorDuringSpaceTaskExecution(e.getMessage());
            }
        }
    }

    /**
     * Looks up the type descriptor by the document's type name and returns that document's value
     * of the routing property, which space.execute uses to address the task.
     */
    Object getRoutingValue(SpaceDocument spaceDocument, GigaSpace sampleSpace) {
        var spaceTypeManager = sampleSpace.getTypeManager();
        var typeDescriptor = spaceTypeManager.getTypeDescriptor(spaceDocument.getTypeName());
        var routingPropertyName = typeDescriptor.getRoutingPropertyName();
        return spaceDocument.getProperty(routingPropertyName);
    }

    Map<Integer, List<OpDoc>>
    createDataPerPartition(OpDocsList opDocsList) {
        // Groups are keyed by partition id in a HashMap, so tasks are sent in no fixed partition
        // order; within a group documents keep their input order.
        Map<Integer, List<OpDoc>> dataPerPartition = new HashMap<>();
        List<OpDoc> invalidRoutingKeysOpDocs = new ArrayList<>();
        var space = gigaSpaceSingleton.getGigaSpace();
        opDocsList.getOpDocList().forEach(opDoc -> {
            int partitionId = partitionIdGenerator.getPartitionIdForDocument(opDoc,space);
            // A -1 from the generator marks a document with no usable routing key; it is set aside
            // instead of being grouped.
            if (partitionId==-1){
                invalidRoutingKeysOpDocs.add(opDoc);
                return;
            }
            if (!dataPerPartition.containsKey(partitionId)) {
                dataPerPartition.put(partitionId, new ArrayList<>());
            }
            dataPerPartition.get(partitionId).add(opDoc);
        });
        // Called even when nothing was set aside; an empty list then reports zero failures and
        // sends nothing.
        reportInvalidRoutingKey(invalidRoutingKeysOpDocs);
        return dataPerPartition;
    }

    /**
     * Wraps each set-aside document as a FailedOpDoc with a fixed exception class and message,
     * then reports them as one TaskResult with 0 successes; for 3 such documents the failed count
     * is 3.
     */
    private void reportInvalidRoutingKey(List<OpDoc> invalidRoutingKeysOpDocs) {
        List<FailedOpDoc> failedOpDocs = invalidRoutingKeysOpDocs.stream()
                .map(opDoc -> FailedOpDoc
                        .builder()
                        .opDoc(opDoc)
                        .exceptionClass("InvalidRoutingKey")
                        .errorMessage("routing key is null")
                        .build())
                .collect(Collectors.toList());
        var taskResult= new TaskResult(0,failedOpDocs.size(),0L,Map.of(),failedOpDocs);
        reportSpaceOperationsMetrics(taskResult);
    }

    private void reportSpaceOperationsMetrics(TaskResult taskResult){
        // These counts belong to no partition, so -1 stands in for the partition id on both the
        // success and failure metric.
        spaceOperationReporterFactory.reportSpaceOperationsMetrics(sinkWriterMetricGroup, -1, taskResult.getSuccessOperationsCount(), true);
        spaceOperationReporterFactory.reportSpaceOperationsMetrics(sinkWriterMetricGroup, -1, taskResult.getFailedOperationsCount(), false);
        taskResult.getFailedOpDocList().forEach(failedOpDocSender::sendFailedOpDoc);
    }

    void startAllPartitionsTasks(OpDocsList opDocsList, GigaSpace space) {
        log.debug("startAllPartitionsTasks size {}", opDocsList.getCounter());

        // Every document is routed before the first task is sent, so invalid-routing failures are
        // reported even if a later send throws.
        var partitionedOpDocsMap = createDataPerPartition(opDocsList);
        for (Map.Entry<Integer, List<OpDoc>> entry : partitionedOpDocsMap.entrySet()) {
            List<OpDoc> partitionOpDocs = entry.getValue();
            if (partitionOpDocs.isEmpty()) {
                continue;
            }
            var task = createTask(partitionOpDocs);
            // The first document's routing value addresses the whole group, which
            // createDataPerPartition placed under a single partition id.
            SpaceDocument spaceDocument = partitionOpDocs.get(0).getSpaceDocument();
            int partitionId = entry.getKey();
            // The id is added before execute so the callback's remove always finds it. A quick
            // completion therefore cannot leave a stale id behind that would keep write waiting,
            // and a task that could not be sent takes its id out again.
            synchronized (syncObject) {
                runningTasks.add(partitionId);
            }
            // Taken before execute, so the total time reported later includes sending and waiting
            // for the callback, not only the task's own run.
            var startExecuteTime = System.currentTimeMillis();
            log.debug("[{}] startAllPartitionsTasks, executed task [{}], space documents count [{}]",
                    jobName, task, partitionOpDocs.size());
            try {
                Object routingValue = getRoutingValue(spaceDocument,space);
                // The callback captures this partition's id, start time and document count; it
                // runs later on another thread and ends by removing the id.
                space.execute(task, routingValue, result -> resultHandler(partitionId, startExecuteTime, partitionOpDocs.size(), result));
            } catch (RuntimeException e) {
                synchronized (syncObject) {
                    runningTasks.remove(partitionId);
                }
                // Leaving the loop means later partitions are not sent, and write wraps this in
                // DiProcessorException without waiting for tasks already sent.
                throw e;
            }
            log.debug("Sent a task with {} documents to partition ID {}", partitionOpDocs.size(), partitionId);
        }
    }

    /**
     * Chooses the task class: no policy gives a plain Task; INITIAL_LOAD picks by job type (CDC or
     * INITIAL_LOAD); TIMESTAMP picks by job type (CDC or RECOVERY); any other combination falls
     * back to a plain Task. Every variant gets the same retries, retry interval, transactional
     * flag and operation policy from jobConfig.
     */
    private Task createTask(List<OpDoc> partitionOpDocs){
        log.debug("createTask, reconciliationPolicy="+reconciliationPolicy+", jobType="+jobType);
        if (reconciliationPolicy==null){
            //if no reconciliationPolicy set, simply execute all OpDocs
            return new Task(partitionOpDocs, jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),
                    jobConfig.isTransactionalOperations(),jobConfig.getSpaceOperationPolicy());
        }
        Task task;
        switch (reconciliationPolicy){
            case INITIAL_LOAD:
                task = createInitialLoadReconciliationTask(partitionOpDocs);
                break;
            case TIMESTAMP:
                task = createTimestampReconciliationTask(partitionOpDocs);
                break;
            default:
                task = new Task(partitionOpDocs, jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),
                        jobConfig.isTransactionalOperations(),jobConfig.getSpaceOperationPolicy());
        }
        log.debug("return task="+task);
        return task;
    }

    /**
     * CDC jobs get ReconciliationCdcTask and INITIAL_LOAD jobs ReconciliationInitialLoadTask;
     * other job types run the documents as a plain Task.
     */
    private Task createInitialLoadReconciliationTask(List<OpDoc> partitionOpDocs) {
        Task task;
        switch (jobType){
            case CDC:
                task = new ReconciliationCdcTask(partitionOpDocs, this.pipelineId,
                    jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),jobConfig.isTransactionalOperations(),
                        jobConfig.getSpaceOperationPolicy());
                break;
            case INITIAL_LOAD:
                task = new ReconciliationInitialLoadTask(partitionOpDocs, this.pipelineId,
                        jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),jobConfig.isTransactionalOperations(),
                        jobConfig.getSpaceOperationPolicy());
                break;
            default:
                task = new Task(partitionOpDocs, jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),
                        jobConfig.isTransactionalOperations(),jobConfig.getSpaceOperationPolicy());
        }
        return task;
    }

    /**
     * CDC jobs get ReconciliationCdcTask and RECOVERY jobs ReconciliationByTimestampTask; other
     * job types get a plain Task.
     */
    private Task createTimestampReconciliationTask(List<OpDoc> partitionOpDocs) {
        Task task;
        switch (jobType){
            case CDC:
                task = new ReconciliationCdcTask(partitionOpDocs, this.pipelineId,
                        jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),jobConfig.isTransactionalOperations(),
                        jobConfig.getSpaceOperationPolicy());
                break;
            case RECOVERY:
                task = new ReconciliationByTimestampTask(partitionOpDocs, this.pipelineId,
                        jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),jobConfig.isTransactionalOperations(),
                        jobConfig.getSpaceOperationPolicy());
                break;
            default:
                task = new Task(partitionOpDocs, jobConfig.getRetries(), jobConfig.getRetryIntervalMillis(),
                        jobConfig.isTransactionalOperations(),jobConfig.getSpaceOperationPolicy());
        }
        return task;
    }

    /**
     * Handles one partition's completion on the callback thread. Whatever happens, the partition
     * id leaves runningTasks so the waiting writer can move on.
     */
    private void resultHandler(int partitionId, long startExecuteTime, int numOfObjects, AsyncResult<TaskResult> resultAsyncResult) {
        // Read first, so the total time does not include this handler's own logging and reporting.
        var endExecuteTime = System.currentTimeMillis();
        Exception exception = resultAsyncResult.getException();
        log.debug("[{}] , resultHandler, exception [{}]", jobName, exception);
        try {
            // On an exception no counts or timings are reported and no failed documents are
            // forwarded; only the failure policy is applied.
            if (exception != null) {
                log.error("Partition ID {} task completed with exception.", partitionId);
                log.error(exception.getMessage(), exception);
                handleErrorDuringSpaceTaskExecution(exception.getMessage());
            } else {
                TaskResult result = resultAsyncResult.getResult();
                // A STOP returns the counts gathered so far with its reason, so it may carry no failure.
                if (result.isFailedTask() || result.getErrorMessage() != null) {
                    log.error("Partition ID {} task completed. Success count {}, failed count {}",
                            partitionId, result.getSuccess(), result.getFailed());
                    handleErrorDuringSpaceTaskExecution(result.getErrorMessage());
                } else {
                    log.debug("[{}] partition ID [{}] task completed. Success count [{}], failed count [{}]",
                            jobName, partitionId, result.getSuccess(), result.getFailed());
                }
                // Space time comes from the task, total time from this writer's clock; e.g. a task
                // reporting 40 ms, started at 1000 and called back at 1100, yields 40 on-space and
                // 100 total.
                reportSpaceOperationsTimeMetrics(partitionId, result.getExecutionTime(), endExecuteTime - startExecuteTime, numOfObjects);
                reportSpaceOperationsMetrics(partitionId, result);
            }
        } finally {
            synchronized (syncObject) {
                runningTasks.remove(partitionId);
                if (runningTasks.isEmpty()) {
                    // notify is enough because waitForCompletionOfAllTasks is the only place in
                    // this class that waits on syncObject, and it rechecks the set after waking.
                    syncObject.notify();
                }
            }
        }
    }

    /**
     * Only the STOP failed-operation policy has an effect; any other policy leaves the job
     * running. When several partitions fail in one batch, the last message written wins as
     * stopCause.
     */
    void handleErrorDuringSpaceTaskExecution(String errorMessage) {
        SpaceOperationPolicyEnum operationPolicyEnum=jobConfig.getSpaceOperationPolicy().getFailedOperation();
        switch (operationPolicyEnum){
            case STOP:
                stopIt = true;
                stopCause = errorMessage;
                break;
            default:
        }
    }

    /**
     * Feeds the per-partition events behind the gauges from createGauges: time on the space, total
     * time, and how many documents the task carried.
     */
    void reportSpaceOperationsTimeMetrics(int partitionId, long spaceTaskExecutionTime, long totalExecuteTimeTotal, int numOfObjects) {
        spaceOperationTimeReporterFactory.reportSpaceOperationsTimeOnSpaceEvents(partitionId, sinkWriterMetricGroup, spaceTaskExecutionTime);
        spaceOperationTimeReporterFactory.reportSpaceOperationsTimeTotalEvents(partitionId, sinkWriterMetricGroup, totalExecuteTimeTotal);
        spaceOperationTimeReporterFactory.reportSpaceOperationsNumOfObjectsEvents(partitionId, sinkWriterMetricGroup, numOfObjects);
    }

    /**
     * Per-partition counterpart of the invalid-routing report: success and failure counts go to
     * the partition's metrics, and each failed document goes to failedOpDocSender.
     */
    private void reportSpaceOperationsMetrics(int partitionId, TaskResult taskResult) {
        spaceOperationReporterFactory.reportSpaceOperationsMetrics(sinkWriterMetricGroup, partitionId, taskResult.getSuccessOperationsCount(), true);
        spaceOperationReporterFactory.reportSpaceOperationsMetrics(sinkWriterMetricGroup, partitionId, taskResult.getFailedOperationsCount(), false);
        taskResult.getFailedOpDocList().forEach(failedOpDocSender::sendFailedOpDoc);
    }
    /**
     * Same reporting as the TaskResult overload, but takes its counts and failed documents from an
     * MvccOnePhaseResult.
     */
    void reportSpaceOperationsMetrics(int partitionId, MvccOnePhaseResult taskResult) {
        spaceOperationReporterFactory.reportSpaceOperationsMetrics(sinkWriterMetricGroup, partitionId, taskResult.getSuccessOperationsCount(), true);
        spaceOperationReporterFactory.reportSpaceOperationsMetrics(sinkWriterMetricGroup, partitionId, taskResult.getFailedOperationsCount(), false);
        taskResult.getFailedOpDocList().forEach(failedOpDocSender::sendFailedOpDoc);
    }

    @Override
    public void close() {
        // Closing the writer also closes the shared GigaSpaceSingleton it was given.
        log.info("close sink task writer for [{}]", jobName);
        gigaSpaceSingleton.close();
    }
}
