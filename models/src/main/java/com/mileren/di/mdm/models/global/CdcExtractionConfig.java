package com.mileren.di.mdm.models.global;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a CDC message holds its table, schema, transaction id and timestamp, and the formats of its dates and times. A selector that does not start with $ is taken as the literal value.
 */
@Data
@NoArgsConstructor
public class CdcExtractionConfig implements Serializable {
    private CdcOperations cdcOperations;
    private String tableNameExtractionJsonPath;
    private String schemaNameExtractionJsonPath;
    private String transactionIdExtractionJsonPath;
    private String timestampExtractionJsonPath;
    private String timestampExtractionFormat;
    private String timestampFormat;
    private String timeFormat;
    private String dateFormat;
}
