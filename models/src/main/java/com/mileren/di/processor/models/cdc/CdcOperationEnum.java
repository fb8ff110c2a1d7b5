/*
 * The three change kinds a CDC message can be resolved to.
 */
package com.mileren.di.processor.models.cdc;

public enum CdcOperationEnum {
    INSERT,
    UPDATE,
    DELETE;
}
