package com.mileren.di.processor.models.task;

import com.mileren.annotation.SupportCodeChange;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicy;
import com.mileren.di.processor.models.task.exception.ReconciliationTaskException;
import com.mileren.query.IdQuery;

import java.rmi.RemoteException;
import java.util.List;

import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.TransactionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initial load task of a pipeline whose CDC job runs with the INITIAL_LOAD policy. The CDC job's
 * changes are newer than the loaded rows, so a row is written only when its id is neither marked
 * deleted by this pipeline nor already in the space. A skipped row counts as a success.
 */
@SupportCodeChange(id = "4.7.2")
public class ReconciliationInitialLoadTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(ReconciliationInitialLoadTask.class);

    private static final long serialVersionUID = 1L;

    private final String pipelineId;

    public ReconciliationInitialLoadTask(List<OpDoc> opDocs, String pipelineId, int retries, int retryIntervalMillis,
                                         boolean transactionalOperations, SpaceOperationPolicy spaceOperationPolicy) {
        super(opDocs, retries, retryIntervalMillis, transactionalOperations, spaceOperationPolicy);
        this.pipelineId = pipelineId;
    }

    @Override
    protected void handleInsert(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        if (isReconciled(opDoc)) {
            super.handleInsert(opDoc);
        }
    }

    @Override
    protected void handleUpdate(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        if (isReconciled(opDoc)) {
            super.handleUpdate(opDoc);
        }
    }

    private boolean isReconciled(OpDoc opDoc) {
        String typeName = opDoc.getSpaceDocument().getTypeName();
        Object id = ReconciliationUtils.getId(opDoc);
        try {
            if (getDirectProxy().read(ReconciliationUtils.createDeletedMarkerTemplate(opDoc, pipelineId), getTransaction(), 0) != null) {
                log.info("Skipping {} id {}: deleted by CDC of pipeline {}", typeName, id, pipelineId);
                return false;
            }
            if (getDirectProxy().read(new IdQuery<>(typeName, id), getTransaction(), 0) != null) {
                log.info("Skipping {} id {}: already in space", typeName, id);
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new ReconciliationTaskException("failed to reconcile " + typeName + " id " + id, e);
        }
    }
}
