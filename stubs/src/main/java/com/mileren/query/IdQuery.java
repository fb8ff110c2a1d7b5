/* Stand-in for the data space client API, which can't be had here: selects the entry of one type with one id. */
package com.mileren.query;

public class IdQuery<T> {
    private final String typeName;
    private final Object id;

    public IdQuery(String typeName, Object id) {
        this.typeName = typeName;
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public Object getId() {
        return id;
    }
}
