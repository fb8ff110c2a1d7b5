/*
 * Applies a batch of CDC operation documents to a space inside one MVCC transaction and reports
 * the outcome as an MvccOnePhaseResult. executeTask clears the counters and keeps the supplied
 * transaction for the write and take calls. It then handles each document in list order, and the
 * first exception ends the batch and is rethrown. When a failed result is built, the pipeline's
 * failed-operation policy decides between two outcomes. Under STOP every document in the batch is
 * marked failed; otherwise the counters from the partial run are returned along with the
 * exception.
 */
package com.mileren.di.processor.models.task.mvcc;

import com.mileren.annotation.SupportCodeChange;
import com.mileren.client.WriteModifiers;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicy;
import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.task.FailedOpDoc;
import com.mileren.di.processor.models.task.OpDoc;
import com.mileren.di.processor.models.task.OperationsCountKey;
import com.mileren.di.processor.models.task.TaskUtils;
import com.mileren.document.SpaceDocument;
import com.mileren.entry.CompoundSpaceId;
import com.mileren.internal.client.spaceproxy.IDirectSpaceProxy;
import com.mileren.internal.server.space.mvcc.MVCCGenerationsState;
import com.mileren.query.IdQuery;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;

import org.openspaces.core.SpaceMemoryShortageException;
import org.openspaces.core.executor.mvcc.protocol.AbstractOnePhaseTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportCodeChange(id = "4.7.2")
public class MvccOnePhaseTask extends AbstractOnePhaseTask {
    private static final Logger log = LoggerFactory.getLogger(MvccOnePhaseTask.class);

    private final List<OpDoc> opDocs;
    /**
     * Set by executeTask; handleWrite and handleDelete pass it to the space, so they depend on
     * being called within that run.
     */
    private Transaction transaction;
    private final SpaceOperationPolicy spaceOperationPolicy;
    private Map<OperationsCountKey, Integer> successOperationsCount;
    private List<FailedOpDoc> failedOperationsList = new ArrayList<>();
    private int failed;
    private int success = 0;

    public MvccOnePhaseTask(List<OpDoc> opDocs, int retries, int retryIntervalMillis,
                            SpaceOperationPolicy spaceOperationPolicy,
                            MVCCGenerationsState generationsState) {
        super(generationsState, retries, retryIntervalMillis);
        log.debug("Task constructor, classname=" + this.getClass().getName());
        this.opDocs = opDocs;
        this.spaceOperationPolicy = spaceOperationPolicy;
        this.successOperationsCount = new HashMap<>();
    }

    @Override
    protected MvccOnePhaseResult executeTask(IDirectSpaceProxy directSpaceProxy, Transaction transaction) throws Exception {
        // Counters are per call, so running the same task instance again starts from zero instead
        // of adding to the previous run.
        resetMetrics();
        this.transaction = transaction;
        for (OpDoc opDoc : opDocs) {
            // Logs the whole batch and rethrows, so documents after the failing one are not
            // handled in this run.
            try {
                handleOpDoc(opDoc);
            } catch (Exception e) {
                String message = "failed to execute task for opDocs: " + opDocs + " due to: " + e.getMessage();
                log.error(message, e);
                throw e;
            }
        }
        return new MvccOnePhaseResult(success, failed, successOperationsCount, failedOperationsList);
    }

    private void handleOpDoc(OpDoc opDoc) throws Exception {
        CdcOperationEnum operation = opDoc.getOperation();
        SpaceDocument spaceDocument = opDoc.getSpaceDocument();
        String typeName = spaceDocument.getTypeName();
        OperationsCountKey key = new OperationsCountKey(operation, typeName);
        try {
            // INSERT and UPDATE share one upsert path; any other operation touches nothing in the
            // space yet is still counted as a success below.
            switch (operation) {
                case INSERT:
                case UPDATE:
                    handleWrite(opDoc);
                    break;
                case DELETE:
                    handleDelete(opDoc);
                    break;
                default:
                    break;
            }
        // Counted only after the space call returned, so a document whose call throws adds nothing
        // to success or to the per-key map.
        success++;
        TaskUtils.incrementOperationCountValue(key, successOperationsCount);
        } catch (SpaceMemoryShortageException e){
            log.error("failed to execute task for " + opDocs.size() + " opDocs due to: SpaceMemoryShortageException " + e.getMessage(), e);
            throw e;
        }
    }

    protected void handleDelete(OpDoc opDoc) throws UnusableEntryException, TransactionException, InterruptedException, RemoteException {
        SpaceDocument spaceDocument = opDoc.getSpaceDocument();
        List<String> idPropNames = opDoc.getIdPropNames();
        // Id values are read in idPropNames order. With two names whose values are 1 and "x", the
        // id becomes a compound id of [1, "x"]; with one name the plain value is used. An empty
        // list throws at get(0).
        List<Object> spaceIdList = idPropNames.stream().map(spaceDocument::getProperty).collect(Collectors.toList());
        Object id = spaceIdList.size() > 1 ? CompoundSpaceId.from(spaceIdList.toArray()) : spaceIdList.get(0);
        IdQuery<Object> idQuery = new IdQuery<>(spaceDocument.getTypeName(), id);
        // Timeout 0 removes the matching entry under the task's transaction without waiting for
        // one to appear.
        getDirectSpaceProxy().take(idQuery, transaction, 0);
    }

    protected void handleWrite(OpDoc opdoc) throws TransactionException, RemoteException {
        // UPDATE_OR_WRITE makes this an upsert, so an INSERT for an existing id overwrites it; the
        // lease is Long.MAX_VALUE and the timeout is 0.
        getDirectSpaceProxy().write(opdoc.getSpaceDocument(), transaction, Long.MAX_VALUE , 0, WriteModifiers.UPDATE_OR_WRITE.getCode());
    }

    /**
     * Marks every document of the batch failed and discards the success counts. Entries are
     * appended to failedOperationsList, and the class is stored through String.valueOf, giving a
     * form such as "class java.lang.IllegalStateException".
     */
    private void failAllMetrics(List<OpDoc> opDocs, Class<? extends Throwable> exceptionClass, String errorMessage) {
        success = 0;
        failed = opDocs.size();
        successOperationsCount = new HashMap<>();
        opDocs.forEach(opDoc -> {
                        FailedOpDoc failedOpDoc = FailedOpDoc.builder().opDoc(opDoc)
                        .exceptionClass(String.valueOf(exceptionClass))
                        .errorMessage(errorMessage)
                        .build();
                failedOperationsList.add(failedOpDoc);
        });
    }

    private void resetMetrics() {
        success = 0;
        failed = 0;
        successOperationsCount = new HashMap<>();
        failedOperationsList = new ArrayList<>();
    }

    /**
     * Only the STOP policy rewrites the counters. For any other policy the result carries whatever
     * success counts the interrupted run left, together with the exception.
     */
    @Override protected MvccOnePhaseResult createFailedTaskResult(Throwable e) {
        String genericMessage = "failed to complete task execution";
        switch (spaceOperationPolicy.getFailedOperation()) {
            case STOP:
                failAllMetrics(opDocs, e.getClass(), e.getMessage());
                String stopMessage = genericMessage + ", stopping consumption";
                log.error(stopMessage);
                break;
        }
        return new MvccOnePhaseResult(success, failed, successOperationsCount, failedOperationsList, e);
    }

    public List<OpDoc> getOpDocs() {
        return opDocs;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
