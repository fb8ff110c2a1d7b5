/* Stand-in for the data space client API, which can't be had here: an index over one or more properties of a type. */
package com.mileren.metadata.index;

import java.io.Serializable;
import java.util.List;

public class SpaceIndex implements Serializable {
    private final String name;
    private final List<String> properties;
    private final SpaceIndexType indexType;
    private final boolean unique;

    public SpaceIndex(String name, List<String> properties, SpaceIndexType indexType, boolean unique) {
        this.name = name;
        this.properties = properties;
        this.indexType = indexType;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + properties + " " + indexType + (unique ? " unique" : "");
    }
}
