package com.mileren.di.mdm.models.pipeline;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Copies a source column into a property of the space type.
 */
@Data
@NoArgsConstructor
public class ColumnMapping implements Serializable {
    private String sourceColumnName;
    private String destinationColumnName;
}
