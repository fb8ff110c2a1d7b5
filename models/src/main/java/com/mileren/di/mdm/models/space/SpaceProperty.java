package com.mileren.di.mdm.models.space;

import com.mileren.di.mdm.models.JavaTypeEnum;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A property of a space type; a primary key position of 1 or more puts it in the id, in that order.
 */
@Data
@NoArgsConstructor
public class SpaceProperty implements Serializable {
    private String name;
    private JavaTypeEnum javaType;
    private Boolean routeKey = false;
    private Integer primaryKeyPosition;
}
