/* Stand-in for the data space client API, which can't be had here: the named properties of a space document. */
package com.mileren.document;

import java.util.HashMap;
import java.util.Map;

public class DocumentProperties extends HashMap<String, Object> {

    public DocumentProperties() {
    }

    public DocumentProperties(Map<String, Object> properties) {
        super(properties);
    }

    public DocumentProperties setProperty(String name, Object value) {
        put(name, value);
        return this;
    }
}
