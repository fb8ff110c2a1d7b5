/* Stand-in for the data space client API, which can't be had here: collects a type's definition and checks it when the descriptor is created. */
package com.mileren.metadata;

import com.mileren.metadata.index.SpaceIndex;
import com.mileren.metadata.index.SpaceIndexType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpaceTypeDescriptorBuilder {
    private final String typeName;
    private final Map<String, Class<?>> fixedProperties = new LinkedHashMap<>();
    private final List<String> idPropertiesNames = new ArrayList<>();
    private final List<SpaceIndex> indexes = new ArrayList<>();
    private String routingPropertyName;

    public SpaceTypeDescriptorBuilder(String typeName) {
        this.typeName = typeName;
    }

    public SpaceTypeDescriptorBuilder addFixedProperty(String propertyName, Class<?> propertyType) {
        if (fixedProperties.containsKey(propertyName)) {
            throw new IllegalArgumentException("Property '" + propertyName + "' is defined twice in type " + typeName);
        }
        fixedProperties.put(propertyName, propertyType);
        return this;
    }

    public SpaceTypeDescriptorBuilder routingProperty(String propertyName) {
        routingPropertyName = propertyName;
        return this;
    }

    public SpaceTypeDescriptorBuilder idProperty(List<String> propertyNames) {
        idPropertiesNames.clear();
        idPropertiesNames.addAll(propertyNames);
        return this;
    }

    public SpaceTypeDescriptorBuilder addPropertyIndex(String propertyName, SpaceIndexType indexType) {
        return addIndex(new SpaceIndex(propertyName, List.of(propertyName), indexType, false));
    }

    public SpaceTypeDescriptorBuilder addIndex(SpaceIndex index) {
        if (indexes.stream().anyMatch(i -> i.getName().equals(index.getName()))) {
            throw new IllegalArgumentException("Index '" + index.getName() + "' is defined twice in type " + typeName);
        }
        indexes.add(index);
        return this;
    }

    /**
     * Without a routing property, the first id property routes the type.
     */
    public SpaceTypeDescriptor create() {
        if (idPropertiesNames.isEmpty()) {
            throw new IllegalArgumentException("Type " + typeName + " has no id property");
        }
        List<String> used = new ArrayList<>(idPropertiesNames);
        indexes.forEach(index -> used.addAll(index.getProperties()));
        if (routingPropertyName != null) {
            used.add(routingPropertyName);
        }
        for (String property : used) {
            if (!fixedProperties.containsKey(property)) {
                throw new IllegalArgumentException("Type " + typeName + " names unknown property '" + property + "'");
            }
        }
        String routing = routingPropertyName != null ? routingPropertyName : idPropertiesNames.get(0);
        return new SpaceTypeDescriptor(typeName, fixedProperties, List.copyOf(idPropertiesNames), routing, List.copyOf(indexes));
    }
}
