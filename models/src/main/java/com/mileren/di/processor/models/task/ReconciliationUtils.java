package com.mileren.di.processor.models.task;

import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.JobType;
import com.mileren.di.processor.models.data.DIHStreaming_DELETED;
import com.mileren.di.processor.models.data.MetadataHandler;
import com.mileren.document.SpaceDocument;
import com.mileren.entry.CompoundSpaceId;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Rules shared by the reconciliation tasks. A deleted-object marker (DIHStreaming_DELETED) is kept
 * per space type and id, routed by the hash of the document's routing value so that it lives on the
 * document's partition, and stamped with the document's timestamp.
 */
public class ReconciliationUtils {

    /**
     * A CDC job that starts with a reconciliation policy starts a new round, so the markers that
     * an earlier round of this pipeline left are cleared. Load and recovery jobs read the markers
     * and keep them.
     */
    public static boolean clearDeletedObjectTable(FullProcessorConfig config) {
        return config.getJobType() == JobType.CDC && config.getReconciliationPolicy() != null;
    }

    /**
     * One id property gives its value; several give a CompoundSpaceId in idPropNames order.
     */
    public static Object getId(OpDoc opDoc) {
        SpaceDocument spaceDocument = opDoc.getSpaceDocument();
        List<Object> spaceIdList = opDoc.getIdPropNames().stream().map(spaceDocument::getProperty).collect(Collectors.toList());
        return spaceIdList.size() > 1 ? CompoundSpaceId.from(spaceIdList.toArray()) : spaceIdList.get(0);
    }

    public static DIHStreaming_DELETED createDeletedMarker(OpDoc opDoc, String pipelineId) {
        Object routingValue = opDoc.getSpaceDocument().getProperty(opDoc.getRoutingPropertyName());
        return new DIHStreaming_DELETED(getMarkerId(opDoc), routingValue != null ? routingValue.hashCode() : null,
                pipelineId, getTimestamp(opDoc.getSpaceDocument()));
    }

    /**
     * Matches the marker of the document's id in this pipeline, whatever its routing key and
     * timestamp.
     */
    public static DIHStreaming_DELETED createDeletedMarkerTemplate(OpDoc opDoc, String pipelineId) {
        return new DIHStreaming_DELETED(getMarkerId(opDoc), pipelineId);
    }

    private static String getMarkerId(OpDoc opDoc) {
        return opDoc.getSpaceDocument().getTypeName() + "|" + getId(opDoc);
    }

    public static Long getTimestamp(SpaceDocument spaceDocument) {
        return spaceDocument != null ? (Long) spaceDocument.getProperty(MetadataHandler.TIMESTAMP_COLUMN_NAME) : null;
    }
}
