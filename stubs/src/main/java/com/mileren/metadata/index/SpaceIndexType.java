/* Stand-in for the data space client API, which can't be had here: the kinds of index a property can have. */
package com.mileren.metadata.index;

public enum SpaceIndexType {
    NONE,
    DEFAULT,
    EQUAL,
    EQUAL_AND_ORDERED,
    ORDERED
}
