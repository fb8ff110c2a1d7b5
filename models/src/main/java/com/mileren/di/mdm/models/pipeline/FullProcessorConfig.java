package com.mileren.di.mdm.models.pipeline;

import com.mileren.di.mdm.models.space.SpaceType;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Everything a processor job needs, loaded from one JSON file and shipped by Flink to its workers.
 */
@Data
@NoArgsConstructor
public class FullProcessorConfig implements Serializable {
    private String name;
    private String pipelineId;
    private JobType jobType;
    private ReconciliationPolicy reconciliationPolicy;
    private JobConfig jobConfig;
    private PipelineConfig pipelineConfig;
    private List<SpaceType> spaceTypes;
    private List<TableExtraction> tableExtractionList;
    private List<TableSpaceMapping> tableSpaceMappingList;
}
