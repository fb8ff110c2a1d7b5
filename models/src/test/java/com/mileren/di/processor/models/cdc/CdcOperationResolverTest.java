/*
 * Checks how CdcOperationResolver picks insert, update or delete for a parsed message from the
 * sample config's operation rules. Each test instance loads its own config. Tests change the rules
 * in place through operations, and resolve sees those changes because it builds a new resolver
 * from the same config on each call.
 */
package com.mileren.di.processor.models.cdc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.di.mdm.models.global.CdcOperations;
import com.mileren.di.mdm.models.global.Condition;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.processor.models.data.MessageContainer;
import com.mileren.di.processor.models.data.MessageContainerFactory;
import com.mileren.di.processor.models.exception.DiProcessorJobConfigException;
import com.mileren.di.processor.parser.parsers.ParserFactory;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.mileren.di.processor.models.cdc.CdcOperationEnum.DELETE;
import static com.mileren.di.processor.models.cdc.CdcOperationEnum.INSERT;
import static com.mileren.di.processor.models.cdc.CdcOperationEnum.UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The sample config: insert is the default, update matches $.op U and delete matches $.op D.
 */
class CdcOperationResolverTest {
    private final FullProcessorConfig config;
    /**
     * The same object the config holds, so edits through it change what resolve uses.
     */
    private final CdcOperations operations;

    CdcOperationResolverTest() throws Exception {
        config = new ObjectMapper().readValue(new File("config/pipeline.json"), FullProcessorConfig.class);
        operations = config.getPipelineConfig().getCdcExtractionConfig().getCdcOperations();
    }

    private CdcOperationEnum resolve(String value) {
        // The value is parsed as the message body, with an empty JSON key, on topic cdc-events.
        MessageContainer message = new MessageContainerFactory(new ParserFactory(), config).create("cdc-events", "{}", value);
        return new CdcOperationResolver(config.getPipelineConfig().getCdcExtractionConfig()).resolve(message);
    }

    private static Condition condition(String selector, Object value) {
        Condition condition = new Condition();
        condition.setSelector(selector);
        condition.setValue(value);
        return condition;
    }

    @Test
    void aMatchingConditionWinsAndNoMatchFallsToTheDefault() {
        assertEquals(UPDATE, resolve("{\"op\":\"U\"}"));
        assertEquals(DELETE, resolve("{\"op\":\"D\"}"));
        // An unknown op, or no op at all, falls to insert, the default.
        assertEquals(INSERT, resolve("{\"op\":\"X\"}"));
        assertEquals(INSERT, resolve("{}"));
    }

    @Test
    void conditionsCompareAsTextAndAnyOfThemMatches() {
        // Adds a number and a boolean condition to update.
        operations.getUpdate().setConditions(List.of(condition("$.op", "U"), condition("$.version", 5), condition("$.flag", true)));
        // Both the string 5 and the number 5 match the condition value 5, so values compare as
        // text.
        assertEquals(UPDATE, resolve("{\"version\":\"5\"}"));
        assertEquals(UPDATE, resolve("{\"version\":5}"));
        assertEquals(UPDATE, resolve("{\"flag\":true}"));
        // 5.0 does not match 5 as text, so the message falls to the default insert.
        assertEquals(INSERT, resolve("{\"version\":5.0}"));
    }

    @Test
    void onlyTheFirstDefaultIsTheFallbackAndWithoutOneAnUnmatchedMessageFails() {
        // Delete is also marked default, yet an unmatched op still gives insert, so the first
        // default wins; a D still matches delete's own condition.
        operations.getDelete().setDefaultOperation(true);
        assertEquals(DELETE, resolve("{\"op\":\"D\"}"));
        assertEquals(INSERT, resolve("{\"op\":\"X\"}"));

        // With no default left, an unmatched message throws CdcException.
        operations.getInsert().setDefaultOperation(false);
        operations.getDelete().setDefaultOperation(false);
        assertThrows(CdcException.class, () -> resolve("{\"op\":\"X\"}"));
        // A null extraction config is rejected when the resolver is built.
        assertThrows(DiProcessorJobConfigException.class, () -> new CdcOperationResolver(null));
    }
}
