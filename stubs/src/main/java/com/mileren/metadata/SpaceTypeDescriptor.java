/* Stand-in for the data space client API, which can't be had here: a registered type: its fixed properties, id, routing property and indexes. */
package com.mileren.metadata;

import com.mileren.metadata.index.SpaceIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpaceTypeDescriptor implements Serializable {
    private final String typeName;
    private final Map<String, Class<?>> fixedProperties;
    private final List<String> idPropertiesNames;
    private final String routingPropertyName;
    private final List<SpaceIndex> indexes;

    SpaceTypeDescriptor(String typeName, Map<String, Class<?>> fixedProperties, List<String> idPropertiesNames,
                        String routingPropertyName, List<SpaceIndex> indexes) {
        this.typeName = typeName;
        this.fixedProperties = fixedProperties;
        this.idPropertiesNames = idPropertiesNames;
        this.routingPropertyName = routingPropertyName;
        this.indexes = indexes;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * A new mutable list on each call, so callers may keep or serialize it.
     */
    public List<String> getIdPropertiesNames() {
        return new ArrayList<>(idPropertiesNames);
    }

    public String getRoutingPropertyName() {
        return routingPropertyName;
    }

    public Map<String, Class<?>> getFixedProperties() {
        return fixedProperties;
    }

    public List<SpaceIndex> getIndexes() {
        return indexes;
    }

    @Override
    public String toString() {
        return typeName + "(id=" + idPropertiesNames + ", routing=" + routingPropertyName + ", properties="
                + fixedProperties.keySet() + ", indexes=" + indexes + ")";
    }
}
