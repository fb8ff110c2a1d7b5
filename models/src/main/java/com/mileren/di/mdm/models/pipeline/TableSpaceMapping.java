package com.mileren.di.mdm.models.pipeline;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Maps the rows of one source table to documents of one space type.
 */
@Data
@NoArgsConstructor
public class TableSpaceMapping implements Serializable {
    private String sourceSchema;
    private String sourceTable;
    private String spaceTypeName;
    private List<ColumnMapping> columnMappings;
}
