/*
 * Extends Task by putting a timestamp check in front of each insert, update and delete; the base
 * handler runs only when isNewer returns true. isNewer reads both the held document and the delete
 * marker with the task's transaction, and compares against the larger of their timestamps.
 */
package com.mileren.di.processor.models.task;

import com.mileren.annotation.SupportCodeChange;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicy;
import com.mileren.di.processor.models.data.DIHStreaming_DELETED;
import com.mileren.di.processor.models.task.exception.ReconciliationTaskException;
import com.mileren.document.SpaceDocument;
import com.mileren.query.IdQuery;

import java.rmi.RemoteException;
import java.util.List;

import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.TransactionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recovery task of a pipeline under the TIMESTAMP policy. An operation is applied only when its
 * timestamp is newer than the one the space holds for its id: the document's own, or the marker
 * that a CDC delete of this pipeline left. When the space holds no timestamp, it is applied; an
 * operation without a timestamp never overrides one. A skipped operation counts as a success.
 */
@SupportCodeChange(id = "4.7.2")
public class ReconciliationByTimestampTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(ReconciliationByTimestampTask.class);

    private static final long serialVersionUID = 1L;

    /**
     * Scopes the delete-marker lookup, so markers left by another pipeline never block this one.
     */
    private final String pipelineId;

    public ReconciliationByTimestampTask(List<OpDoc> opDocs, String pipelineId, int retries, int retryIntervalMillis,
                                         boolean transactionalOperations, SpaceOperationPolicy spaceOperationPolicy) {
        super(opDocs, retries, retryIntervalMillis, transactionalOperations, spaceOperationPolicy);
        this.pipelineId = pipelineId;
    }

    @Override
    protected void handleInsert(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        if (isNewer(opDoc)) {
            super.handleInsert(opDoc);
        }
    }

    @Override
    protected void handleUpdate(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        if (isNewer(opDoc)) {
            super.handleUpdate(opDoc);
        }
    }

    @Override
    protected void handleDelete(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        if (isNewer(opDoc)) {
            super.handleDelete(opDoc);
        }
    }

    /**
     * Equal timestamps count as not newer: with a held timestamp of 100, an operation stamped 100
     * is skipped and one stamped 101 is applied.
     */
    private boolean isNewer(OpDoc opDoc) {
        String typeName = opDoc.getSpaceDocument().getTypeName();
        Object id = ReconciliationUtils.getId(opDoc);
        Long timestamp = ReconciliationUtils.getTimestamp(opDoc.getSpaceDocument());
        try {
            // Both reads use a timeout of 0, so a missing document or marker yields null at once
            // instead of waiting.
            SpaceDocument held = (SpaceDocument) getDirectProxy().read(new IdQuery<>(typeName, id), getTransaction(), 0);
            DIHStreaming_DELETED marker = (DIHStreaming_DELETED) getDirectProxy().read(
                    ReconciliationUtils.createDeletedMarkerTemplate(opDoc, pipelineId), getTransaction(), 0);
            // Example: a document at 100 and a marker at 120 give 120, so an operation at 110 is
            // skipped even though it is newer than the document.
            Long heldTimestamp = max(ReconciliationUtils.getTimestamp(held), marker != null ? marker.getTimestamp() : null);
            if (heldTimestamp != null && (timestamp == null || timestamp <= heldTimestamp)) {
                log.info("Skipping {} of {} id {}: timestamp {} is not newer than {}", opDoc.getOperation(), typeName, id,
                        timestamp, heldTimestamp);
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure of the reads, including a failed cast, becomes a
            // ReconciliationTaskException that leaves the handler before the base operation runs.
            throw new ReconciliationTaskException("failed to reconcile " + typeName + " id " + id + " by timestamp", e);
        }
    }

    /**
     * Treats null as absent: max(null, 5) is 5, and two nulls give null, meaning the space holds
     * no timestamp.
     */
    private static Long max(Long first, Long second) {
        if (first == null || second == null) {
            return first != null ? first : second;
        }
        return Math.max(first, second);
    }
}
