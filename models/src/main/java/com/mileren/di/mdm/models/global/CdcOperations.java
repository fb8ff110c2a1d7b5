package com.mileren.di.mdm.models.global;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One classification rule per CDC operation; a missing one is never resolved.
 */
@Data
@NoArgsConstructor
public class CdcOperations implements Serializable {
    private CdcOperation insert;
    private CdcOperation update;
    private CdcOperation delete;
}
