package com.mileren.di.mdm.models.space;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An index over one property, or a compound index over several.
 */
@Data
@NoArgsConstructor
public class SpaceIndex implements Serializable {
    private String name;
    private List<String> properties;
    private SpaceIndexType type;
    private Boolean unique;
}
