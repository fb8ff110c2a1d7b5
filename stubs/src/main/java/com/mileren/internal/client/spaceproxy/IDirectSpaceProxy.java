/*
 * Stand-in for the data space client API, which can't be had here: the proxy's operations. A null
 * transaction applies at once; otherwise the change shows to that transaction at once and to others
 * when it commits.
 */
package com.mileren.internal.client.spaceproxy;

import com.mileren.internal.server.space.SpaceImpl;

import java.rmi.RemoteException;

import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;

public interface IDirectSpaceProxy extends ISpaceProxy {
    void write(Object entry, Transaction transaction, long lease, long timeout, int modifiers) throws TransactionException, RemoteException;

    Object read(Object template, Transaction transaction, long timeout) throws UnusableEntryException, TransactionException, RemoteException;

    Object take(Object template, Transaction transaction, long timeout) throws UnusableEntryException, TransactionException, RemoteException;

    int clear(Object template, Transaction transaction, int modifiers) throws RemoteException, TransactionException, UnusableEntryException;

    SpaceImpl getSpaceImplIfEmbedded();

    ProxySettings getProxySettings();

    SpaceClusterInfo getSpaceClusterInfo();
}
