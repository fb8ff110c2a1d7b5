/* Stand-in for the data space client API, which can't be had here: a schema-free entry: a type name and its properties. */
package com.mileren.document;

import java.io.Serializable;
import java.util.Map;

public class SpaceDocument implements Serializable {
    private String typeName;
    private DocumentProperties properties;

    public SpaceDocument() {
    }

    public SpaceDocument(String typeName, Map<String, Object> properties) {
        this.typeName = typeName;
        this.properties = new DocumentProperties(properties);
    }

    public String getTypeName() {
        return typeName;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "SpaceDocument(" + typeName + ", " + properties + ")";
    }
}
