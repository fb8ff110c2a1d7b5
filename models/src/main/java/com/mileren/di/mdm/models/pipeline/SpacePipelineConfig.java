package com.mileren.di.mdm.models.pipeline;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The space that a pipeline writes to, and how many operations make a batch.
 */
@Data
@NoArgsConstructor
public class SpacePipelineConfig implements Serializable {
    private String spaceName;
    private String lookupGroups;
    private String lookupLocators;
    private int batchWrite;
}
