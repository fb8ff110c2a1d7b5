/*
 * Stand-in for the data space client API, which can't be had here: a proxy bound to an in-memory
 * space of this JVM.
 */
package com.mileren.internal.client.spaceproxy;

import com.mileren.internal.server.space.SpaceImpl;

import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.server.ServerTransaction;

public class LocalSpaceProxy implements IDirectSpaceProxy {
    private final SpaceImpl space;
    private volatile boolean closed;

    public LocalSpaceProxy(SpaceImpl space) {
        this.space = space;
    }

    private SpaceImpl space() {
        if (closed) {
            throw new IllegalStateException("Proxy of space '" + space.getName() + "' is closed");
        }
        return space;
    }

    private static Long transactionId(Transaction transaction) {
        return transaction == null ? null : ((ServerTransaction) transaction).id;
    }

    /**
     * Lease, timeout and modifiers are ignored: entries never expire and a missing match gives
     * null at once, whereas the JavaSpaces API ends an entry at its lease and waits up to the
     * timeout for a match.
     */
    @Override
    public void write(Object entry, Transaction transaction, long lease, long timeout, int modifiers) {
        space().write(entry, transactionId(transaction));
    }

    @Override
    public Object read(Object template, Transaction transaction, long timeout) {
        return space().read(template, transactionId(transaction));
    }

    @Override
    public Object take(Object template, Transaction transaction, long timeout) {
        return space().take(template, transactionId(transaction));
    }

    @Override
    public int clear(Object template, Transaction transaction, int modifiers) {
        return space().clear(template, transactionId(transaction));
    }

    @Override
    public SpaceImpl getSpaceImplIfEmbedded() {
        return space();
    }

    @Override
    public ProxySettings getProxySettings() {
        return new ProxySettings(space.isMvccEnabled(), space.isTieredStorage());
    }

    @Override
    public SpaceClusterInfo getSpaceClusterInfo() {
        return new SpaceClusterInfo(space.getNumberOfPartitions());
    }

    @Override
    public IDirectSpaceProxy getDirectProxy() {
        return this;
    }

    @Override
    public String getName() {
        return space.getName();
    }

    @Override
    public void close() {
        closed = true;
    }
}
