/*
 * Pairs the before and after images of one changed row. schema and table are read from before when
 * it is present, else from after, so at least one must be non-null.
 */
package com.mileren.di.processor.models.mapper;

import com.mileren.di.processor.models.TableRow;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@AllArgsConstructor(staticName = "of")
@ToString
@Data
public class TableRowTuple {
    private final TableRow before;
    private final TableRow after;

    public String schema() {
        return before != null ? before.schema() : after.schema();
    }

    public String table() {
        return before != null ? before.table() : after.table();
    }
}
