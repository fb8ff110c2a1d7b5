package com.mileren.di.mdm.models.global;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The conditions that classify a message as one operation; a default operation needs none.
 */
@Data
@NoArgsConstructor
public class CdcOperation implements Serializable {
    private boolean defaultOperation;
    private List<Condition> conditions;
}
