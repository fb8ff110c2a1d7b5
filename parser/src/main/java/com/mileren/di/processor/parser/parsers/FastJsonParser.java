/*
 * Parser that decodes a JSON message into a Map with Jackson and keeps it as the current root.
 * Later lookups read values by selector from that root. getValue tries an extraction function
 * first, then a date/time reader from AbstractParser, then a cached PathExtractor built by
 * PathExtractorFactory. parse must be called before any lookup, and each call replaces the root
 * that every getter reads.
 */
package com.mileren.di.processor.parser.parsers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.pipeline.ExtractionFunction;
import com.mileren.di.processor.parser.exception.JsonParseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class FastJsonParser extends AbstractParser {

    private final ObjectMapper objectMapper;

    /**
     * The last parsed document. It is null after a null or failed message, and all getters read
     * it.
     */
    private Map<String, Object> root;
    /**
     * Cache keyed by selector and Java type, so each type asked for a selector gets its own
     * extractor.
     */
    private final Map<List<Object>, PathExtractor> pathExtractorCache = new HashMap<>();
    private final PathExtractorFactory pathExtractorFactory;

    public FastJsonParser(String timestampFormat, String timeFormat, String dateFormat) {

        super(timestampFormat, timeFormat, dateFormat);
        objectMapper = new ObjectMapper();
        pathExtractorFactory = new PathExtractorFactory(getDateTimeParser());
    }

    @Override
    public void parse(Object message) {

        if (message == null) {
            root = null;
            return;
        }

        try {
            // Parses the message's toString. A top-level JSON value that isn't an object makes
            // Jackson throw.
            root = objectMapper.readValue(message.toString(), Map.class);
        } catch (JsonProcessingException e) {
            log.warn("failed to parse json", e);
            // The old root is cleared first, so after a failed parse no getter returns data from
            // an earlier message.
            root = null;
            throw new JsonParseException("Failed to parse json {}", e);
        }

    }

    @Override
    public boolean containsValue(String valueSelector) {

        // A missing path and a JSON null both give false. This call also caches a String extractor
        // for the selector and that type.
        return getPathExtractor(valueSelector, JavaTypeEnum.String).extract(root) != null;
    }

    private PathExtractor getPathExtractor(String valueSelector, JavaTypeEnum javaTypeEnum) {

        return pathExtractorCache.computeIfAbsent(Arrays.asList(valueSelector, javaTypeEnum), v ->
                pathExtractorFactory.createExtractor(valueSelector, javaTypeEnum));
    }

    @Override
    public Object getValue(String valueSelector, JavaTypeEnum javaTypeEnum) {

        return getValue(valueSelector, javaTypeEnum, null);
    }

    @Override
    public Object getValue(String valueSelector, JavaTypeEnum javaTypeEnum, ExtractionFunction extractionFunction) {

        Object value;

        // Order matters. With Trim and type Integer the result is the trimmed string, because the
        // extraction function wins and the type is ignored.
        if (extractionFunction != null && getValueFunctionsByExtractionFunctions.containsKey(extractionFunction)) {
            value = getValueFunctionsByExtractionFunctions.get(extractionFunction).apply(valueSelector);
        } else if (javaTypeEnum != null && getValueFunctionsByJavaTypeEnum.containsKey(javaTypeEnum)) {
            value = getValueFunctionsByJavaTypeEnum.get(javaTypeEnum).apply(valueSelector);
        } else {
            value = getPathExtractor(valueSelector, javaTypeEnum).extract(root);
        }

        log.debug("FastJsonParser, getValue, valueSelector [{}], javaType [{}], returning value [{}], value's class [{}]",
                valueSelector,
                javaTypeEnum,
                value,
                value != null ? value.getClass().getName() : "NULL");

        return value;
    }

    @Override
    public String getJsonStringValue(String valueSelector) {

        // Casts the extracted value to String. This is the raw text that every AbstractParser
        // reader starts from.
        return (String) getPathExtractor(valueSelector, JavaTypeEnum.String).extract(root);
    }
}
