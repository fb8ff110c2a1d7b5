package com.mileren.di.processor.models.aggregate;

import com.mileren.di.processor.models.task.OpDoc;
import com.mileren.metadata.SpaceTypeDescriptor;

import org.openspaces.core.GigaSpace;

/**
 * The partition of a document is the hash of its routing value, the value of its type's routing
 * property, on the space's number of partitions. -1 when the document has no routing value.
 */
public class RoutingPartitionIdGenerator implements PartitionIdGenerator {

    @Override
    public int getPartitionIdForDocument(OpDoc opDoc, GigaSpace gigaSpace) {
        SpaceTypeDescriptor typeDescriptor = gigaSpace.getTypeManager().getTypeDescriptor(opDoc.getSpaceDocument().getTypeName());
        Object routingValue = opDoc.getSpaceDocument().getProperty(typeDescriptor.getRoutingPropertyName());
        if (routingValue == null) {
            return -1;
        }
        int numberOfPartitions = gigaSpace.getSpace().getDirectProxy().getSpaceClusterInfo().getNumberOfPartitions();
        return Math.floorMod(routingValue.hashCode(), numberOfPartitions);
    }
}
