/* Stand-in for the data space client API, which can't be had here: the cluster-wide key/value store, held in this JVM. */
package org.openspaces.admin.internal.admin;

import java.util.concurrent.ConcurrentHashMap;

public class AttributeStore extends ConcurrentHashMap<String, Long> {
    static final AttributeStore INSTANCE = new AttributeStore();

    private AttributeStore() {
    }
}
