package com.mileren.di.processor.models.task;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * An operation that could not be applied, with the error message and the class of the exception.
 */
@Data
@Builder
@AllArgsConstructor
public class FailedOpDoc implements Serializable {
    private final OpDoc opDoc;
    private final String errorMessage;
    private final String exceptionClass;
}
