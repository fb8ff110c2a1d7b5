package com.mileren.di.mdm.models.global;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Matches when the value at selector equals value, compared as text.
 */
@Data
@NoArgsConstructor
public class Condition implements Serializable {
    private String selector;
    private Object value;
}
