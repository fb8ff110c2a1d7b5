package com.mileren.di.mdm.models.pipeline;

import com.mileren.di.mdm.models.global.CdcExtractionConfig;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How messages are read and which space they are written to.
 */
@Data
@NoArgsConstructor
public class PipelineConfig implements Serializable {
    private CdcExtractionConfig cdcExtractionConfig;
    private SpacePipelineConfig spaceConfig;
}
