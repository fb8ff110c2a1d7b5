package com.mileren.di.mdm.models.pipeline;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The columns read from the messages of one source table.
 */
@Data
@NoArgsConstructor
public class TableExtraction implements Serializable {
    private String schemaName;
    private String tableName;
    private List<ColumnExtraction> columns;
}
