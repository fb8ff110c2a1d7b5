/*
 * Stand-in for the data space client API, which can't be had here: the space's own transaction
 * manager. A transaction's writes are kept aside by the space and applied on commit, or dropped on
 * abort.
 */
package com.mileren.internal.server.space;

import net.jini.core.transaction.UnknownTransactionException;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.core.transaction.server.TransactionParticipant;

public class SpaceTransactionManager implements TransactionManager {
    private final SpaceImpl space;

    SpaceTransactionManager(SpaceImpl space) {
        this.space = space;
    }

    @Override
    public Created create(long leaseFor) {
        return new Created(space.beginTransaction(), null);
    }

    @Override
    public void join(long id, TransactionParticipant part, long crashCount) {
    }

    @Override
    public int getState(long id) {
        return ACTIVE;
    }

    @Override
    public void commit(long id) throws UnknownTransactionException {
        if (!space.commit(id)) {
            throw new UnknownTransactionException("Unknown transaction " + id);
        }
    }

    @Override
    public void commit(long id, long waitFor) throws UnknownTransactionException {
        commit(id);
    }

    @Override
    public void abort(long id) throws UnknownTransactionException {
        if (!space.abort(id)) {
            throw new UnknownTransactionException("Unknown transaction " + id);
        }
    }

    @Override
    public void abort(long id, long waitFor) throws UnknownTransactionException {
        abort(id);
    }
}
