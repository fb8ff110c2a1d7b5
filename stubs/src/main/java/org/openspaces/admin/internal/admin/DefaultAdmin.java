/* Stand-in for the data space client API, which can't be had here: the admin of the cluster, giving access to its attribute store. */
package org.openspaces.admin.internal.admin;

public class DefaultAdmin {

    public AttributeStore getAttributeStore() {
        return AttributeStore.INSTANCE;
    }

    /**
     * Nothing to release: the space and its attribute store live in this JVM.
     */
    public void close() {
    }
}
