/*
 * Serializable accumulator of operation documents. add and addAll append and return the same
 * instance for chaining, and getCounter reports the current size. Lombok @Data supplies the
 * getter, equals, hashCode and toString.
 */
package com.mileren.di.processor.models.mapper;

import com.mileren.di.processor.models.task.OpDoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class OpDocsList implements Serializable {

    private final List<OpDoc> opDocList = new ArrayList<>();

    public OpDocsList add(OpDoc opDoc) {
        opDocList.add(opDoc);
        return this;
    }

    public OpDocsList addAll(List<OpDoc> opDocList) {
        this.opDocList.addAll(opDocList);
        return this;
    }

    public int getCounter() {
        return opDocList.size();
    }
}
