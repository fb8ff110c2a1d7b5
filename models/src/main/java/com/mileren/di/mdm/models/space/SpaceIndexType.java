package com.mileren.di.mdm.models.space;

/**
 * Index types as configured; MetadataHandler maps them to the space's own.
 */
public enum SpaceIndexType {
    NONE,
    DEFAULT,
    EQUAL,
    EQUAL_AND_ORDERED,
    ORDERED
}
