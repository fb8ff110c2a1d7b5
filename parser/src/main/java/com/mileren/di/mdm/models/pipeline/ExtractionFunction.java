/*
 * Functions a column can apply to its raw string value instead of a type conversion.
 */
package com.mileren.di.mdm.models.pipeline;

public enum ExtractionFunction {
    Trim,
    ExtractShort
}
