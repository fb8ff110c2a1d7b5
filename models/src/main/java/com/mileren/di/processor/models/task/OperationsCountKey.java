package com.mileren.di.processor.models.task;

import com.mileren.di.processor.models.cdc.CdcOperationEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Counts operations per operation and space type name.
 */
@Data
@AllArgsConstructor
public class OperationsCountKey implements Serializable {
    private final CdcOperationEnum operation;
    private final String typeName;
}
