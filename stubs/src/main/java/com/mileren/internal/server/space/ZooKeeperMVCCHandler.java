/*
 * Stand-in for the data space client API, which can't be had here: keeps a space's MVCC generation
 * counter in the admin's attribute store, in place of the ZooKeeper state. Each batch takes the next
 * generation; completing it makes it the last completed one.
 */
package com.mileren.internal.server.space;

import com.mileren.internal.server.space.mvcc.MVCCGenerationsState;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openspaces.admin.internal.admin.AttributeStore;

public class ZooKeeperMVCCHandler {
    private static final Logger log = LogManager.getLogger(ZooKeeperMVCCHandler.class);

    private final AttributeStore attributeStore;
    private final String completedKey;
    private final String nextKey;

    public ZooKeeperMVCCHandler(AttributeStore attributeStore, String spaceName) {
        this.attributeStore = attributeStore;
        this.completedKey = spaceName + "/mvcc/completedGeneration";
        this.nextKey = spaceName + "/mvcc/nextGeneration";
    }

    public void initMVCCGenerationsState() {
        synchronized (attributeStore) {
            attributeStore.putIfAbsent(completedKey, 0L);
            attributeStore.putIfAbsent(nextKey, 0L);
            log.info("MVCC generations state: completed={}", attributeStore.get(completedKey));
        }
    }

    public MVCCGenerationsState getNextGenerationsState() {
        synchronized (attributeStore) {
            long next = attributeStore.get(nextKey) + 1;
            attributeStore.put(nextKey, next);
            MVCCGenerationsState state = new MVCCGenerationsState(attributeStore.get(completedKey), next);
            log.info("MVCC generation {} started, {}", next, state);
            return state;
        }
    }

    public void completeGeneration(long generation, Set<Long> generations) {
        synchronized (attributeStore) {
            attributeStore.put(completedKey, generation);
            log.info("MVCC generation {} completed, generations {}", generation, generations);
        }
    }
}
