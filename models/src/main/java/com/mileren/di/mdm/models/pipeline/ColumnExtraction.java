package com.mileren.di.mdm.models.pipeline;

import com.mileren.di.mdm.models.JavaTypeEnum;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One column read from a message: its Java type, an optional extraction function, and its path, which each operation may override.
 */
@Data
@NoArgsConstructor
public class ColumnExtraction implements Serializable {
    private String columnName;
    private JavaTypeEnum javaType;
    private ExtractionFunction extractionFunction;
    private String jsonPath;
    private String insertJsonPath;
    private String updateJsonPath;
    private String deleteJsonPath;
}
