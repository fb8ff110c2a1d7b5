/* Stand-in for the data space client API, which can't be had here: an id made of several property values, equal when all values are. */
package com.mileren.entry;

import java.io.Serializable;
import java.util.Arrays;

public class CompoundSpaceId implements Serializable {
    private final Object[] values;

    private CompoundSpaceId(Object[] values) {
        this.values = values;
    }

    public static CompoundSpaceId from(Object... values) {
        return new CompoundSpaceId(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundSpaceId && Arrays.equals(values, ((CompoundSpaceId) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
