/* Stand-in for the data space client API, which can't be had here: builds compound indexes. */
package com.mileren.metadata.index;

import java.util.List;

public class SpaceIndexFactory {

    public static SpaceIndex createCompoundIndex(String[] paths, SpaceIndexType indexType, String indexName, Boolean unique) {
        if (paths.length < 2) {
            throw new IllegalArgumentException("A compound index needs at least two properties: " + List.of(paths));
        }
        String name = indexName != null ? indexName : String.join("+", paths);
        return new SpaceIndex(name, List.of(paths), indexType, Boolean.TRUE.equals(unique));
    }
}
