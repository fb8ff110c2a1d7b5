/*
 * Stand-in for the data space client API, which can't be had here: an MVCC task that writes one
 * generation in one phase. Each try runs executeTask in a new transaction of the space and commits
 * it; a failed try is aborted and retried after the interval. When every try failed, the result is
 * createFailedTaskResult's.
 */
package org.openspaces.core.executor.mvcc.protocol;

import com.mileren.internal.client.spaceproxy.IDirectSpaceProxy;
import com.mileren.internal.server.space.mvcc.MVCCGenerationsState;

import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.executor.Task;
import org.openspaces.core.executor.TaskGigaSpace;

public abstract class AbstractOnePhaseTask implements Task<AbstractMVCCProtocolTaskResult> {
    private static final Logger log = LogManager.getLogger(AbstractOnePhaseTask.class);

    @TaskGigaSpace
    private transient GigaSpace gigaSpace;

    private final MVCCGenerationsState generationsState;
    private final int retries;
    private final int retryIntervalMillis;

    protected AbstractOnePhaseTask(MVCCGenerationsState generationsState, int retries, int retryIntervalMillis) {
        this.generationsState = generationsState;
        this.retries = retries;
        this.retryIntervalMillis = retryIntervalMillis;
    }

    @Override
    public AbstractMVCCProtocolTaskResult execute() throws Exception {
        long start = System.currentTimeMillis();
        Exception failure = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            if (attempt > 0) {
                Thread.sleep(retryIntervalMillis);
            }
            Transaction transaction = TransactionFactory.create(getDirectSpaceProxy().getSpaceImplIfEmbedded()
                    .getContainer().getEmbeddedTransactionManager(), Long.MAX_VALUE).transaction;
            try {
                log.info("MVCC task writes generation {}, try {}", generationsState.getNextGeneration(), attempt + 1);
                AbstractMVCCProtocolTaskResult result = executeTask(getDirectSpaceProxy(), transaction);
                transaction.commit();
                result.setExecutionTime(System.currentTimeMillis() - start);
                return result;
            } catch (Exception e) {
                failure = e;
                transaction.abort();
            }
        }
        AbstractMVCCProtocolTaskResult result = createFailedTaskResult(failure);
        result.setExecutionTime(System.currentTimeMillis() - start);
        return result;
    }

    protected IDirectSpaceProxy getDirectSpaceProxy() {
        return gigaSpace.getSpace().getDirectProxy();
    }

    protected abstract AbstractMVCCProtocolTaskResult executeTask(IDirectSpaceProxy directSpaceProxy, Transaction transaction) throws Exception;

    protected abstract AbstractMVCCProtocolTaskResult createFailedTaskResult(Throwable e);
}
