/*
 * Checks the table lookups of PipelineConfigHelper on the sample config. Schema and table names
 * match whatever their case, and a table with no extraction or another schema gives an empty
 * result.
 */
package com.mileren.di.processor.models.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipelineConfigHelperTest {

    @Test
    void lookupsIgnoreCaseAndTellWhenATableHasNoMapping() throws Exception {
        PipelineConfigHelper helper = new PipelineConfigHelper(
                new ObjectMapper().readValue(new File("config/pipeline.json"), FullProcessorConfig.class));

        assertEquals("orders", helper.getTableExtraction("SALES", "Orders").get().getTableName());
        assertTrue(helper.getTableExtraction("sales", "invoices").isEmpty());
        assertEquals("Order", helper.getTableSpaceMappingListForTable("Sales", "ORDERS").get(0).getSpaceTypeName());
        assertTrue(helper.getTableSpaceMappingListForTable("other", "orders").isEmpty());
        // The assertions pin orders, which has a mapping, to false and invoices to true.
        assertFalse(helper.hasTableSpaceMappingForTable("sales", "orders"));
        assertTrue(helper.hasTableSpaceMappingForTable("sales", "invoices"));
    }
}
