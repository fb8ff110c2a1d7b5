/*
 * Declares the operations a parser offers: parse takes the input object, the path methods test
 * for, convert or render the value at a path, and getTimestamp and getDateTimeParser expose
 * timestamp handling whose parameters mirror FormatterUtils.getTimestamp.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.pipeline.ExtractionFunction;
import com.mileren.di.processor.parser.utils.DateTimeParser;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;

public interface Parser {

    void parse(Object jsonString);

    boolean containsValue(String path);

    Object getValue(String path, JavaTypeEnum javaType);

    Object getValue(String path, JavaTypeEnum javaType, ExtractionFunction extractionFunction);

    String getJsonStringValue(String path);

    Timestamp getTimestamp(String timestampAsString,
                           DateTimeFormatter timestampFormatter,
                           int milliSecondsFormatterStrLength);


    DateTimeParser getDateTimeParser();

}
