/*
 * Base for parsers that builds two tables of value readers on top of the subclass's
 * getJsonStringValue. One is keyed by extraction function and one by date/time Java type. Each
 * reader takes a value selector, fetches the raw string through the subclass and converts it.
 * Subclasses such as FastJsonParser look in these tables before using their own path extraction.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.pipeline.ExtractionFunction;
import com.mileren.di.processor.parser.utils.DateTimeParser;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public abstract class AbstractParser implements Parser {

    /**
     * Holds the formats given to the constructor. Subclasses share it with their convertors, so
     * strings and array elements are parsed the same way.
     */
    @Getter
    protected final DateTimeParser dateTimeParser;

    /**
     * Filled in by each constructor. Only the six date/time types have entries; any other type
     * isn't found here and falls through to the subclass.
     */
    protected final Map<JavaTypeEnum, Function<String, Object>> getValueFunctionsByJavaTypeEnum = new HashMap<>();
    /**
     * Fixed, immutable table built when the field is initialised. Each lambda reads the selector's
     * string through getJsonStringValue and returns null when that string is null.
     */
    protected final Map<ExtractionFunction, Function<String, Object>> getValueFunctionsByExtractionFunctions = Map.of(
            ExtractionFunction.Trim, (valueSelector) -> {
                String jsonStringValue = getJsonStringValue(valueSelector);
                log.debug("Value before trim is [{}], valueSelector {}", jsonStringValue, valueSelector);
                if (jsonStringValue == null) {
                    return null;
                }
                // Passing null as the strip set removes trailing whitespace only, so "  ab  "
                // becomes "  ab".
                return StringUtils.stripEnd(jsonStringValue, null);
            },
            ExtractionFunction.ExtractShort, (valueSelector) -> {
                String jsonStringValue = getJsonStringValue(valueSelector);
                if (jsonStringValue == null) {
                    return null;
                }
                // Throws NumberFormatException for text that isn't a short, such as "abc" or
                // "40000", because 40000 is above 32767.
                return Short.valueOf(jsonStringValue);
            }
    );

    /**
     * Builds its own DateTimeParser from the three format strings, then registers the date/time
     * readers that use it.
     */
    public AbstractParser(String timestampFormat, String timeFormat, String dateFormat) {

        dateTimeParser = new DateTimeParser(timestampFormat, timeFormat, dateFormat);
        initGetValueFunctionsByJavaTypeEnum();
    }

    /**
     * Uses a DateTimeParser the caller supplies, so several parsers can share one set of formats.
     */
    public AbstractParser(DateTimeParser dateTimeParser) {

        this.dateTimeParser = dateTimeParser;
        initGetValueFunctionsByJavaTypeEnum();
    }

    /**
     * Parses the selector string itself, not a value looked up by it, using the given formatter
     * and length of the millisecond part.
     */
    @Override
    public Timestamp getTimestamp(String valueSelector, DateTimeFormatter timestampFormatter, int milliSecondsStrLength) {

        return FormatterUtils.getTimestamp(valueSelector, timestampFormatter, milliSecondsStrLength);
    }

    /**
     * Each lambda reads dateTimeParser when it runs, not when it is registered.
     */
    private void initGetValueFunctionsByJavaTypeEnum() {

        getValueFunctionsByJavaTypeEnum.put(JavaTypeEnum.SqlTimestamp, (valueSelector) -> dateTimeParser.parseTimestamp(getJsonStringValue(valueSelector)));
        getValueFunctionsByJavaTypeEnum.put(JavaTypeEnum.SqlTime, (valueSelector) -> dateTimeParser.parseTime(getJsonStringValue(valueSelector)));
        getValueFunctionsByJavaTypeEnum.put(JavaTypeEnum.SqlDate, (valueSelector) -> dateTimeParser.parseDate(getJsonStringValue(valueSelector)));
        getValueFunctionsByJavaTypeEnum.put(JavaTypeEnum.LocalDateTime, (valueSelector) -> dateTimeParser.parseLocalDateTime(getJsonStringValue(valueSelector)));
        getValueFunctionsByJavaTypeEnum.put(JavaTypeEnum.LocalTime, (valueSelector) -> dateTimeParser.parseLocalTime(getJsonStringValue(valueSelector)));
        getValueFunctionsByJavaTypeEnum.put(JavaTypeEnum.LocalDate, (valueSelector) -> dateTimeParser.parseLocalDate(getJsonStringValue(valueSelector)));
    }
}
