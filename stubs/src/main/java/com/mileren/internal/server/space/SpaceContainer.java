/* Stand-in for the data space client API, which can't be had here: holds the transaction manager of an embedded space. */
package com.mileren.internal.server.space;

import net.jini.core.transaction.server.TransactionManager;

public class SpaceContainer {
    private final TransactionManager embeddedTransactionManager;

    SpaceContainer(TransactionManager embeddedTransactionManager) {
        this.embeddedTransactionManager = embeddedTransactionManager;
    }

    public TransactionManager getEmbeddedTransactionManager() {
        return embeddedTransactionManager;
    }
}
