/*
 * Builds a job name by joining a processor config's name and job type with "|".
 */
package com.mileren.di.processor.models.utils;

import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;

public class JobUtils {

    public static String getJobName(FullProcessorConfig fullProcessorConfig) {
        return fullProcessorConfig.getName() + "|" + fullProcessorConfig.getJobType();
    }

}
