package com.mileren.di.processor.models.task;

import com.mileren.annotation.SupportCodeChange;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicy;

import java.rmi.RemoteException;
import java.util.List;

import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.TransactionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDC task of a pipeline under reconciliation. Inserts and updates are written as usual; a delete
 * also leaves a DIHStreaming_DELETED marker for the id, so a load or recovery job of the same
 * pipeline does not bring the deleted row back.
 */
@SupportCodeChange(id = "4.7.2")
public class ReconciliationCdcTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(ReconciliationCdcTask.class);

    private static final long serialVersionUID = 1L;

    private final String pipelineId;

    public ReconciliationCdcTask(List<OpDoc> opDocs, String pipelineId, int retries, int retryIntervalMillis,
                                 boolean transactionalOperations, SpaceOperationPolicy spaceOperationPolicy) {
        super(opDocs, retries, retryIntervalMillis, transactionalOperations, spaceOperationPolicy);
        this.pipelineId = pipelineId;
    }

    @Override
    protected void handleDelete(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        super.handleDelete(opDoc);
        write(ReconciliationUtils.createDeletedMarker(opDoc, pipelineId));
        log.debug("Marked {} id {} as deleted for pipeline {}", opDoc.getSpaceDocument().getTypeName(),
                ReconciliationUtils.getId(opDoc), pipelineId);
    }
}
