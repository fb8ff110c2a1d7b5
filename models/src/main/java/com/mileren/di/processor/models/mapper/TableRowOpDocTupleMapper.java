/*
 * Turns each before/after pair of captured table rows into pairs of space documents tagged with a
 * change operation. It emits one output pair for each space mapping configured for the row's
 * schema and table. flatMap looks the mappings up through the config helper, then converts each
 * present half with handleType. handleType fetches the target type descriptor from the space,
 * copies row values into document properties and wraps the document with its id, routing and
 * transaction details. A missing half stays null in the output pair.
 */
package com.mileren.di.processor.models.mapper;

import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.TableSpaceMapping;
import com.mileren.di.processor.models.GigaSpaceSingleton;
import com.mileren.di.processor.models.TableRow;
import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.models.connector.TypeDescriptorNotFoundException;
import com.mileren.di.processor.models.data.MetadataHandler;
import com.mileren.di.processor.models.data.PropertiesSetter;
import com.mileren.di.processor.models.task.OpDoc;
import com.mileren.di.processor.models.task.OpDocTuple;
import com.mileren.document.DocumentProperties;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;

import java.util.List;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Collector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableRowOpDocTupleMapper implements FlatMapFunction<TableRowTuple, OpDocTuple> {

    private static final Logger log = LogManager.getLogger(TableRowOpDocTupleMapper.class);

    private final GigaSpaceSingleton gigaSpaceSingleton;
    private final PropertiesSetter propertiesSetter;
    private final PipelineConfigHelper pipelineConfigHelper;

    public TableRowOpDocTupleMapper(FullProcessorConfig dataPipelineConfig, GigaSpaceSingleton gigaSpaceSingleton) {
        this.propertiesSetter = new PropertiesSetter();
        this.gigaSpaceSingleton = gigaSpaceSingleton;
        this.pipelineConfigHelper = new PipelineConfigHelper(dataPipelineConfig);
    }

    /**
     * Builds one OpDoc for a single row under one mapping. When the space has no registered type
     * for the mapping's space type name it throws, and the exception propagates out of flatMap
     * after any pairs already collected for earlier mappings.
     */
    private OpDoc handleType(TableSpaceMapping tableSpaceMapping, TableRow tableRow) {
        SpaceTypeDescriptor typeDescriptor = gigaSpaceSingleton.getGigaSpace().getTypeManager().getTypeDescriptor(tableSpaceMapping.getSpaceTypeName());

        if (typeDescriptor == null) {
            throw new TypeDescriptorNotFoundException("Type descriptor for '{}' not found in space.", tableSpaceMapping.getSpaceTypeName());
        }

        DocumentProperties properties = new DocumentProperties();
        // Row values are written through properties::setProperty, so the setter fills this
        // DocumentProperties directly.
        propertiesSetter.setProperties(typeDescriptor, tableSpaceMapping, tableRow, properties::setProperty, true);

        // The metadata timestamp property is added only when the row carries a timestamp, so rows
        // without one yield documents lacking it.
        if (tableRow.timestamp() != null) {
            properties.setProperty(MetadataHandler.TIMESTAMP_COLUMN_NAME, tableRow.timestamp());
        }

        SpaceDocument spaceDocument = new SpaceDocument(typeDescriptor.getTypeName(), properties);

        // The operation comes from this row's own kind, so the before and after halves of one pair
        // can carry different operations.
        CdcOperationEnum cdcOperation = getCdcOperation(tableRow.row().getKind());
        return new OpDoc(cdcOperation,
                spaceDocument,
                typeDescriptor.getIdPropertiesNames(),
                typeDescriptor.getRoutingPropertyName(),
                tableRow.transactionId());

    }

    /**
     * Maps INSERT to INSERT and UPDATE_AFTER to UPDATE, and every other kind, UPDATE_BEFORE and
     * DELETE alike, to DELETE. The before-image of an update pair is therefore tagged DELETE.
     */
    private CdcOperationEnum getCdcOperation(RowKind rowKind) {
        CdcOperationEnum cdcOperation;
        switch (rowKind) {
            case INSERT -> cdcOperation = CdcOperationEnum.INSERT;
            case UPDATE_AFTER -> cdcOperation = CdcOperationEnum.UPDATE;
            default -> cdcOperation = CdcOperationEnum.DELETE;
        }
        return cdcOperation;
    }


    @Override
    public void flatMap(TableRowTuple tableRowTuple, Collector<OpDocTuple> out) {
        // A null input emits nothing.
        if (tableRowTuple == null) {
            return;
        }
        // One input yields as many pairs as there are matching mappings, and none when the list is
        // empty.
        List<TableSpaceMapping> tableSpaceMappingList = this.pipelineConfigHelper.getTableSpaceMappingListForTable(tableRowTuple.schema(), tableRowTuple.table());
        for (TableSpaceMapping tableSpaceMapping : tableSpaceMappingList) {
            OpDoc beforeOpDoc = tableRowTuple.getBefore() != null ? handleType(tableSpaceMapping, tableRowTuple.getBefore()) : null;
            OpDoc afterOpDoc = tableRowTuple.getAfter() != null ? handleType(tableSpaceMapping, tableRowTuple.getAfter()) : null;
            out.collect(OpDocTuple.of(beforeOpDoc, afterOpDoc));
        }
    }
}
