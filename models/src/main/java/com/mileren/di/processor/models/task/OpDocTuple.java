package com.mileren.di.processor.models.task;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The before and after operations of one row; either may be null.
 */
@AllArgsConstructor(staticName = "of")
@Data
public class OpDocTuple {
    private final OpDoc before;
    private final OpDoc after;
}
