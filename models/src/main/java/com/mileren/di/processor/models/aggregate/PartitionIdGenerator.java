/*
 * Serializable strategy that maps an OpDoc to a partition id, with a GigaSpace proxy passed in.
 */
package com.mileren.di.processor.models.aggregate;

import com.mileren.di.processor.models.task.OpDoc;

import java.io.Serializable;

import org.openspaces.core.GigaSpace;

public interface PartitionIdGenerator extends Serializable {
    public int getPartitionIdForDocument(OpDoc opDoc, GigaSpace gigaSpace);
}
