package com.mileren.di.processor.models.task;

import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.document.SpaceDocument;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One operation on one space document, with the names of the type's id and routing properties and
 * the transaction it belongs to (null when none was extracted).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OpDoc implements Serializable {
    private CdcOperationEnum operation;
    private SpaceDocument spaceDocument;
    private List<String> idPropNames;
    private String routingPropertyName;
    private String transactionId;
}
