/*
 * Serializable lookups over the pipeline config that the Kafka mapper uses to find how a source
 * table is configured. Both lookups compare schema and table names case-insensitively against the
 * config lists. getTableExtraction returns the first matching extraction, and
 * getTableSpaceMappingListForTable collects every matching mapping in list order.
 */
package com.mileren.di.processor.models.mapper;

import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.TableExtraction;
import com.mileren.di.mdm.models.pipeline.TableSpaceMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PipelineConfigHelper implements Serializable {
    private static final Logger log = LogManager.getLogger(PipelineConfigHelper.class);

    private final FullProcessorConfig dataPipelineConfig;

    public PipelineConfigHelper(FullProcessorConfig dataPipelineConfig){
        this.dataPipelineConfig = dataPipelineConfig;
    }

    /**
     * Returns an empty Optional when no entry matches; the list is scanned again on every call.
     */
    public Optional<TableExtraction> getTableExtraction(String schemaName, String tableName) {
        return  dataPipelineConfig.getTableExtractionList().stream().
                filter(table -> table.getSchemaName().equalsIgnoreCase(schemaName) &&
                        table.getTableName().equalsIgnoreCase(tableName)).findFirst();

    }

    /**
     * An empty list means no mapping; every matching entry is returned, including duplicates.
     */
    public List<TableSpaceMapping> getTableSpaceMappingListForTable(String schemaName, String tableName) {
        return dataPipelineConfig.getTableSpaceMappingList().stream().
                filter(table -> table.getSourceSchema().equalsIgnoreCase(schemaName) &&
                        table.getSourceTable().equalsIgnoreCase(tableName)).collect(Collectors.toList());
    }

    // returns true when no mapping exists for the table
    public boolean hasTableSpaceMappingForTable(String schemaName, String tableName) {
        return getTableSpaceMappingListForTable(schemaName, tableName).isEmpty();
    }
}
