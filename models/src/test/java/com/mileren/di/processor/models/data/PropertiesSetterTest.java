/*
 * Checks how PropertiesSetter chooses a column's JSON path per operation and how it hands
 * extracted values to a callback. It does this either by column position from a message, or by
 * destination property name from a table row. Each test instance loads its own config, so edits to
 * the customers table or its mapping stay within one test.
 */
package com.mileren.di.processor.models.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.di.mdm.models.pipeline.ColumnExtraction;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.TableExtraction;
import com.mileren.di.mdm.models.pipeline.TableSpaceMapping;
import com.mileren.di.processor.models.TableRow;
import com.mileren.di.processor.parser.parsers.ParserFactory;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.types.Row;
import org.junit.jupiter.api.Test;

import static com.mileren.di.processor.models.cdc.CdcOperationEnum.DELETE;
import static com.mileren.di.processor.models.cdc.CdcOperationEnum.INSERT;
import static com.mileren.di.processor.models.cdc.CdcOperationEnum.UPDATE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The sample config's customers table: code, and name with the Trim function.
 */
class PropertiesSetterTest {
    private final FullProcessorConfig config;
    private final TableExtraction customers;

    PropertiesSetterTest() throws Exception {
        config = new ObjectMapper().readValue(new File("config/pipeline.json"), FullProcessorConfig.class);
        // Index 1 is the customers table in the sample config's order.
        customers = config.getTableExtractionList().get(1);
    }

    @Test
    void theOperationsOwnPathWinsAndAnEmptyOneFallsBackToTheColumnPath() {
        // The second column, name, to which the Trim function is applied.
        ColumnExtraction name = customers.getColumns().get(1);
        // An empty insert path falls back to the column path, while a set update path is used as
        // given.
        name.setInsertJsonPath("");
        name.setUpdateJsonPath("$.patch.name");
        // The column path resolves under before for delete and under after for insert.
        assertEquals("$.before.name", PropertiesSetter.getJsonPath(name, DELETE));
        assertEquals("$.after.name", PropertiesSetter.getJsonPath(name, INSERT));
        assertEquals("$.patch.name", PropertiesSetter.getJsonPath(name, UPDATE));
    }

    @Test
    void columnsAreSetByPositionFromTheOperationsPaths() {
        MessageContainer message = new MessageContainerFactory(new ParserFactory(), config).create("cdc-events", "{}",
                "{\"after\":{\"code\":\"acme\",\"name\":\"Acme  \"},\"before\":{\"code\":\"old\"}}");
        Object[] values = new Object[2];
        // The callback gets each column's position, so index 0 is code and 1 is name; Trim turns
        // the padded Acme into Acme.
        new PropertiesSetter().setProperties(INSERT, customers, message, (position, value) -> values[position] = value);
        assertArrayEquals(new Object[]{"acme", "Acme"}, values);
        // Delete reads from before, which has no name, so position 1 is set to null, overwriting
        // the earlier Acme.
        new PropertiesSetter().setProperties(DELETE, customers, message, (position, value) -> values[position] = value);
        assertArrayEquals(new Object[]{"old", null}, values);
    }

    @Test
    void propertiesAreSetByDestinationNameLeavingTheIdOutUnlessAsked() {
        TableSpaceMapping mapping = config.getTableSpaceMappingList().get(1);
        // Renaming the second mapping's destination to title shows that properties are keyed by
        // destination name, not column name.
        mapping.getColumnMappings().get(1).setDestinationColumnName("title");
        // Only code is declared, and it is the id property that the last argument controls.
        SpaceTypeDescriptor descriptor = new SpaceTypeDescriptorBuilder("Customer").addFixedProperty("code", String.class)
                .idProperty(List.of("code")).create();
        Row row = Row.withNames();
        row.setField("code", "acme");
        row.setField("name", "Acme");
        TableRow tableRow = new TableRow(row, "customers", "sales", null, null);

        Map<String, Object> properties = new HashMap<>();
        // With false, the id property code is left out, so only title is put.
        new PropertiesSetter().setProperties(descriptor, mapping, tableRow, properties::put, false);
        assertEquals(Map.of("title", "Acme"), properties);
        // With true, code is added; the map is reused, so it now holds both.
        new PropertiesSetter().setProperties(descriptor, mapping, tableRow, properties::put, true);
        assertEquals(Map.of("code", "acme", "title", "Acme"), properties);
    }
}
