/*
 * Applies a batch of change-capture operations to a space as an executor task and reports the
 * outcome of each operation in a TaskResult. execute picks plain or transactional mode, and both
 * run handleTask, which resets the counters and sends each OpDoc by its operation to an upsert or
 * an id-based clear. In plain mode a failing message is retried up to its budget, then stopped or
 * skipped according to the space operation policy. In transactional mode any failure aborts the
 * transaction and reruns the whole batch from scratch, using a separate task-wide retry budget.
 * The counters and the failed list are shared mutable state that is rebuilt on each pass.
 */
package com.mileren.di.processor.models.task;

import com.mileren.annotation.SupportCodeChange;
import com.mileren.client.WriteModifiers;
import com.mileren.di.mdm.models.pipeline.SpaceOperationPolicy;
import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.task.exception.StopJobException;
import com.mileren.document.SpaceDocument;
import com.mileren.entry.CompoundSpaceId;
import com.mileren.internal.client.spaceproxy.IDirectSpaceProxy;
import com.mileren.internal.server.space.SpaceImpl;
import com.mileren.query.IdQuery;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jini.core.entry.UnusableEntryException;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.CannotCommitException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.UnknownTransactionException;
import net.jini.core.transaction.server.TransactionManager;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.SpaceMemoryShortageException;
import org.openspaces.core.executor.TaskGigaSpace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.collect.Lists;

/**
 * The counters and retry budgets are instance fields changed during execute, and taskRetries is
 * never restored, so a second run of the same instance starts from whatever budget the first run
 * left.
 */
@SupportCodeChange(id = "4.7.2")
public class Task implements org.openspaces.core.executor.Task<TaskResult> {
    private static final Logger log = LoggerFactory.getLogger(Task.class);

    private static final long serialVersionUID = 1L;

    /**
     * Per-message retry budget. messageRetries is reset to this after every successful or skipped
     * operation.
     */
    private final int totalRetries;

    /**
     * Injected by the executor before execute runs. It is transient so it is not serialized with
     * the task, and setSpace covers callers that assign it by hand.
     */
    @TaskGigaSpace
    private transient GigaSpace space;

    /**
     * Refreshed from space at the start of execute, but the space operations call getDirectProxy
     * again instead of reading this field.
     */
    protected IDirectSpaceProxy directProxy;

    private final List<OpDoc> opDocs;
    private final int retryIntervalMillis;
    private final boolean isTransactionalOperations;
    private final SpaceOperationPolicy spaceOperationPolicy;

    /**
     * Stays null unless createTransaction ran, so in plain mode writes and clears receive a null
     * transaction.
     */
    private Transaction transaction;
    /**
     * Stays null until resetMetrics runs, so a result built from an exception thrown before the
     * first pass carries a null map.
     */
    private Map<OperationsCountKey, Integer> successOperationsCount;
    private List<FailedOpDoc> failedOperationsList = new ArrayList<>();
    private int failed;
    private int success = 0;
    /**
     * Task-wide budget for rerunning the whole transactional batch. Each rerun decrements it and
     * nothing restores it, unlike messageRetries.
     */
    private int taskRetries;
    /**
     * Budget for the message currently being retried in plain mode.
     */
    private int messageRetries;

    public Task(List<OpDoc> opDocs, int retries, int retryIntervalMillis, boolean transactionalOperations, SpaceOperationPolicy spaceOperationPolicy) {
        log.debug("Task constructor, classname=" + getClass().getName());
        this.opDocs = opDocs;
        taskRetries = retries;
        messageRetries = retries;
        totalRetries = retries;
        this.retryIntervalMillis = retryIntervalMillis;
        this.isTransactionalOperations = transactionalOperations;
        this.spaceOperationPolicy = spaceOperationPolicy;
    }

    /* Main execution */

    /**
     * executes the task, for each opdoc in opDocs decides
     * weather to retry on failure, return result object to master holding list of failed opdocs (by policy)
     * or to throw exception
     *
     * @return the result, holding jobs successful and failed operations (opdocs)
     */
    @Override
    public TaskResult execute() {
        long startTime = System.currentTimeMillis();
        log.debug("Starting to process batch of " + opDocs.size() + " documents.");
        try {
            directProxy = getDirectProxy();
            if (!isTransactionalOperations)
                handleTask();
            else
                handleTaskUnderTransaction();
        } catch (SpaceMemoryShortageException e) {
            // The handler rethrows, so a memory shortage escapes execute instead of being turned
            // into a result.
            handleSpaceMemoryShortageException(e);
        } catch (StopJobException e) {
            // A stop keeps the counters gathered so far, and when transactional retries ran out
            // those counters were set by failAllMetrics.
            return new TaskResult(success, failed, System.currentTimeMillis() - startTime, successOperationsCount, failedOperationsList, e.getMessage());
        } catch (Exception e) {
            // Any other error becomes a result carrying a message instead of propagating.
            String message = "failed to execute task for opDocs: " + opDocs + " due to: " + e.getMessage();
            log.error(message, e);
            return new TaskResult(success, failed, System.currentTimeMillis() - startTime, successOperationsCount, failedOperationsList, message);
        }
        return new TaskResult(success, failed, System.currentTimeMillis() - startTime, successOperationsCount, failedOperationsList);
    }

    /* Insert-delete-update manipulation */

    protected void handleInsert(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        // Insert and update share the UPDATE_OR_WRITE upsert, so inserting an existing id
        // overwrites it and updating a missing id creates it.
        writeToSpace(opDoc);
    }

    protected void handleUpdate(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        writeToSpace(opDoc);
    }

    protected void handleDelete(OpDoc opDoc) throws TransactionException, RemoteException, UnusableEntryException {
        SpaceDocument spaceDocument = opDoc.getSpaceDocument();
        List<String> idPropNames = opDoc.getIdPropNames();
        // Collects id values in idPropNames order. For example, names [orderId, lineNo] with
        // values 7 and 2 give a CompoundSpaceId of (7, 2), while a single name gives the bare
        // value.
        List<Object> spaceIdList = idPropNames.stream().map(spaceDocument::getProperty).collect(Collectors.toList());
        Object id = spaceIdList.size() > 1 ? CompoundSpaceId.from(spaceIdList.toArray()) : spaceIdList.get(0);
        IdQuery<Object> idQuery = new IdQuery<>(spaceDocument.getTypeName(), id);
        // Clears by type and id, so the document's other properties play no part in the match.
        clear(idQuery);
        String message = String.format("Deleted object '%s' with ID=%s in space '%s'", spaceDocument.getTypeName(), spaceIdList, space.getSpace().getName());
        log.debug(message);
    }

    private void writeToSpace(OpDoc opDoc) throws RemoteException, TransactionException {
        SpaceDocument spaceDocument = opDoc.getSpaceDocument();
        write(spaceDocument);
    }

    protected void write(Object object) throws TransactionException, RemoteException {
        write(object, WriteModifiers.UPDATE_OR_WRITE);
    }

    protected void write(Object object, WriteModifiers writeModifiers) throws TransactionException, RemoteException {
        // The Long.MAX_VALUE lease keeps the written entry from expiring.
        getDirectProxy().write(object, getTransaction(), Long.MAX_VALUE, 0, writeModifiers.getCode());
    }

    protected void clear(Object template) throws RemoteException, TransactionException, UnusableEntryException {
        getDirectProxy().clear(template, getTransaction(), 0);
    }

    /* Class specific handling methods */

    private void handleTaskUnderTransaction() throws Exception {
        try {
            // Every pass, reruns included, opens a new transaction before handleTask resets the
            // counters, so a rerun reports only its own attempt.
            createTransaction(getDirectProxy());
            handleTask();
            // Commit is reached only after every OpDoc succeeded, because in this mode handleOpDoc
            // rethrows a failure and it lands in the generic catch below.
            commit();
        } catch (SpaceMemoryShortageException e) {
            // Not retried, but the open transaction is aborted so it releases its locks.
            getTransaction().abort();
            handleSpaceMemoryShortageException(e);
        } catch (StopJobException e) {
            // Rethrown untouched so the generic catch does not abort and rerun a job that is
            // already stopping.
            throw e;
        } catch (Exception e) {
            handleExceptionUnderTransaction(opDocs, e);
        }
    }

    private void handleTask() throws Exception {
        // Resetting here means a transactional rerun does not add to the counts of the aborted
        // pass.
        resetMetrics();
        for (OpDoc opDoc : opDocs) {
            handleOpDoc(opDoc);
        }
    }

    private void resetMetrics() {
        success = 0;
        failed = 0;
        successOperationsCount = new HashMap<>();
        failedOperationsList = new ArrayList<>();
    }

    private void handleOpDoc(OpDoc opDoc) throws InterruptedException, UnusableEntryException, TransactionException, RemoteException, LeaseDeniedException {
        CdcOperationEnum operation = opDoc.getOperation();
        SpaceDocument spaceDocument = opDoc.getSpaceDocument();
        String typeName = spaceDocument.getTypeName();
        OperationsCountKey key = new OperationsCountKey(operation, typeName);
        try {
            switch (operation) {
                case INSERT:
                    handleInsert(opDoc);
                    break;
                case UPDATE:
                    handleUpdate(opDoc);
                    break;
                case DELETE:
                    handleDelete(opDoc);
                    break;
                default:
                    // Any other operation touches nothing in the space but is still counted as a
                    // success.
                    break;
            }
            success++;
            // Success is counted per operation and type name, e.g. (INSERT, Order).
            TaskUtils.incrementOperationCountValue(key, successOperationsCount);
            // A success, like a skip, restores the budget for the next message.
            messageRetries = totalRetries;
        } catch (SpaceMemoryShortageException e) {
            handleSpaceMemoryShortageException(e);
        } catch (Exception e) {
            // Under a transaction one failure must fail the whole batch, so the message is not
            // retried on its own here.
            if (isTransactionalOperations) {
                throw e;
            }
            retryMessageIfNeeded(opDoc, operation, key, e);
        }
    }

    private void retryMessageIfNeeded(OpDoc opDoc, CdcOperationEnum operation, OperationsCountKey key, Exception e) throws InterruptedException, UnusableEntryException, TransactionException, RemoteException, LeaseDeniedException {
        // Post-decrement: with retries 2, the failures seen at budgets 2 and 1 retry, and the
        // third failure sees 0 and goes to the policy, so a message gets at most three attempts.
        if (messageRetries-- > 0) {
            log.warn("failed to handle " + operation + " operation due to: " + e.getMessage() + ", retrying with interval of " + retryIntervalMillis + " milliseconds", e);
            Thread.sleep(retryIntervalMillis); // avoid busy retrying
            // The retry recurses through handleOpDoc, so its success or further failure settles
            // the counters, and the recursion depth grows with the budget.
            handleOpDoc(opDoc);
        } else {
            String genericMessage = "failed to complete task execution for Object: %s";
            switch (spaceOperationPolicy.getFailedOperation()) {
                case STOP:
                    String stopMessage = String.format(genericMessage + ", stopping consumption", opDoc);
                    log.error(stopMessage);
                    // Propagates out of handleTask and ends the batch, so OpDocs after this one
                    // are not attempted.
                    throw new StopJobException(stopMessage, e);
                case SKIP:
                    String skipMessage = String.format(genericMessage + ", skipping message", opDoc);
                    log.warn(skipMessage);
                    failed++;
                    addFailedOpDocToList(Lists.newArrayList(opDoc), e.getClass(), e.getMessage());
                    // Restores the budget so the next message starts with a full set of retries.
                    messageRetries = totalRetries;
                    break;

            }
        }
    }

    private void createTransaction(IDirectSpaceProxy directProxy) throws LeaseDeniedException, RemoteException {
        if (!isTransactionalOperations) {
            log.error("transactional operations property wasn't defined");
            return;
        }
        // Requires the proxy to front an embedded space, whose container supplies the local
        // transaction manager.
        SpaceImpl spaceImpl = directProxy.getSpaceImplIfEmbedded();
        TransactionManager embeddedTransactionManager = spaceImpl.getContainer().getEmbeddedTransactionManager();
        transaction = TransactionFactory.create(embeddedTransactionManager, Long.MAX_VALUE).transaction;
    }

    private void handleExceptionUnderTransaction(List<OpDoc> opDocs, Exception e) throws Exception {
        log.warn(String.format("failed to complete task execution for Objects: %s", opDocs));
        if (!isTransactionalOperations) {
            log.error("transactional operations property wasn't defined");
            throw e;
        }
        String message = "rolling back transaction due to: \"" + e.getMessage() + "\"";
        log.warn(message, e);
        // Aborting also drives the rerun or the final stop.
        abortTransaction(e, message);
    }

    private void commitTransaction() throws Exception {
        try {
            getTransaction().commit();
        } catch (SpaceMemoryShortageException e) {
            handleSpaceMemoryShortageException(e);
        } catch (UnknownTransactionException | CannotCommitException | RemoteException e) {
            String message = "failed to commit transaction";
            log.warn(message, e);
            retryTaskUnderTransaction(e, message);
        }
    }

    private void handleSpaceMemoryShortageException(SpaceMemoryShortageException e) {
        log.error("failed to execute task for " + opDocs.size() + " opDocs due to: " + "SpaceMemoryShortageException " + e.getMessage(), e);
        // Logs and rethrows, so each level the exception passes through logs it again.
        throw e;
    }

    private void abortTransaction(Exception e, String message) {
        try {
            // Aborting first releases the failed attempt's work before the rerun opens a new
            // transaction.
            getTransaction().abort();
            retryTaskUnderTransaction(e, message);
        } catch (StopJobException ex) {
            throw ex;
        } catch (Exception ex) {
            message += ", stopping task execution";
            log.error(message, ex);
            throw new StopJobException(message, ex);
        }
    }

    private void failAllMetrics(List<OpDoc> opDocs, Class<? extends Exception> exceptionClass, String errorMessage) {
        success = 0;
        // All-or-nothing outcome: a batch of 5 reports success 0 and failed 5, with all five added
        // to the failed list.
        failed = opDocs.size();
        successOperationsCount = new HashMap<>();
        addFailedOpDocToList(opDocs, exceptionClass, errorMessage);
    }

    private void addFailedOpDocToList(List<OpDoc> opDocsList, Class<? extends Exception> exceptionClass, String errorMessage) {
        // Each entry records the OpDoc with the exception's class name and message.
        opDocsList.forEach(opDoc -> failedOperationsList.add(new FailedOpDoc(opDoc, errorMessage, exceptionClass.getName())));
    }

    /* Class-level getters and setters */

    protected IDirectSpaceProxy getDirectProxy() {
        return space.getSpace().getDirectProxy();
    }

    private void commit() throws Exception {
        if (!isTransactionalOperations) {
            log.error("transactional operations property wasn't defined");
            return;
        }
        commitTransaction();
    }

    private void retryTaskUnderTransaction(Exception e, String message) throws Exception {
        // Every rerun draws on taskRetries, so with retries 1 the batch runs at most twice under a
        // transaction before failAllMetrics and a stop.
        if (taskRetries-- > 0) {
            log.info("retrying with interval of " + retryIntervalMillis + " milliseconds");
            Thread.sleep(retryIntervalMillis); // avoid busy retrying
            // Reruns recursively, and the return keeps the stop path below from running after a
            // successful rerun.
            handleTaskUnderTransaction();
            return;
        }
        failAllMetrics(opDocs, e.getClass(), message);
        message += ", stopping consumer task";
        log.error(message, e);
        throw new StopJobException(message, e);
    }

    private static OperationsCountKey getOperationsCountKey(OpDoc opDoc) {
        CdcOperationEnum operation = opDoc.getOperation();
        SpaceDocument spaceDocument = opDoc.getSpaceDocument();
        String typeName = spaceDocument.getTypeName();
        return new OperationsCountKey(operation, typeName);
    }

    public void setSpace(GigaSpace space) {
        this.space = space;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public List<OpDoc> getOpDocs() {
        return opDocs;
    }

}
