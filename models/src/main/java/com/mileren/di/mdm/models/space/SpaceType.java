package com.mileren.di.mdm.models.space;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A space type to register: its properties and indexes.
 */
@Data
@NoArgsConstructor
public class SpaceType implements Serializable {
    private String name;
    private List<SpaceProperty> properties;
    private List<SpaceIndex> indexes = new ArrayList<>();
}
