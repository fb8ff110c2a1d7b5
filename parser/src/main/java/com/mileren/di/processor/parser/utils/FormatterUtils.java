/*
 * Static helpers that do what DateTimeParser does but take the formatter and fractional-second
 * length from the caller, plus JSON escaping and the conversion error message used by convertors.
 * The timestamp and time parsers trim surplus fractional digits before parsing; the parsers return
 * null for null input and log and return null on a parse failure. escapeJson serializes maps and
 * arrays with one shared Jackson ObjectMapper.
 */
package com.mileren.di.processor.parser.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.text.StringEscapeUtils;

@Log4j2
public class FormatterUtils {

    /**
     * Reuses DateTimeParser's '.' so both classes locate the fraction the same way.
     */
    private final static char MILLISECONDS_DELIMITER = DateTimeParser.MILLISECONDS_DELIMITER;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Same rule as DateTimeParser.getMillisecondsStringLength: the count of S characters after the
     * last '.', else -1, e.g. "yyyy-MM-dd HH:mm:ss.SSS" gives 3. Its result fits the
     * milliSecondsFormatterStrLength arguments below.
     */
    public static int getMillisecondsStringLength(String timestampFormatPattern) {
        int millisecondsStrLength = -1;
        int milliSecondsDelimiterIndex = timestampFormatPattern.lastIndexOf(MILLISECONDS_DELIMITER);
        if(milliSecondsDelimiterIndex > 0) {
            String millisecondsStr = timestampFormatPattern.substring(milliSecondsDelimiterIndex+1);
            millisecondsStrLength = millisecondsStr.length();
            for(int i=0; i<millisecondsStrLength; i++) {
                if(millisecondsStr.charAt(i) != 'S') {
                    millisecondsStrLength = -1;
                    break;
                }
            }
        }
        return millisecondsStrLength;
    }

    /**
     * Returns null both for null input and when parsing fails, since getLocalDateTime swallows the
     * parse error.
     */
    public static Timestamp getTimestamp(String timestampAsString,
                                         DateTimeFormatter timestampFormatter,
                                         int milliSecondsFormatterStrLength) {
        LocalDateTime localDateTime = getLocalDateTime(timestampAsString, timestampFormatter, milliSecondsFormatterStrLength);
        return localDateTime != null ? Timestamp.valueOf(localDateTime) : null;
    }

    public static LocalDateTime getLocalDateTime(String timestampAsString,
                                         DateTimeFormatter timestampFormatter,
                                         int milliSecondsFormatterStrLength) {
        if(timestampAsString == null) {
            return null;
        }

        // Trim fractional-second digits beyond the precision of the formatter
        int millisecondDelimiter = timestampAsString.lastIndexOf(MILLISECONDS_DELIMITER);
        if(millisecondDelimiter > 0) {
            String millisecondsStr = timestampAsString.substring(millisecondDelimiter+1);
            int millisecondsStrLength = millisecondsStr.length();
            // Example: with length 6, "10:00:00.123456789" loses 3 characters to
            // "10:00:00.123456"; with -1 the dot is removed too. Only digits are a fraction, so
            // the text after the last dot of "2020.01.01 10:00:00" stays.
            if(millisecondsStrLength > milliSecondsFormatterStrLength && millisecondsStr.chars().allMatch(Character::isDigit)) {
                timestampAsString = timestampAsString.substring(0, timestampAsString.length()- (millisecondsStrLength - milliSecondsFormatterStrLength));
            }
        }

        try {
            return LocalDateTime.parse(timestampAsString, timestampFormatter);
        } catch (DateTimeParseException e) {
            log.error("Failed to parse [" + timestampAsString + "] due to ",e);
            return null;
        }
    }

    /**
     * Applies the same trimming to a time string; the formatter is used to produce a LocalTime and
     * must match the whole trimmed string, e.g. HH:mm:ss.SSS with length 3.
     */
    public static LocalTime getLocalTime(String timestampAsString,
                                                 DateTimeFormatter timestampFormatter,
                                                 int milliSecondsFormatterStrLength) {
        if(timestampAsString == null) {
            return null;
        }

        // Trim fractional-second digits beyond the precision of the formatter
        int millisecondDelimiter = timestampAsString.lastIndexOf(MILLISECONDS_DELIMITER);
        if(millisecondDelimiter > 0) {
            String millisecondsStr = timestampAsString.substring(millisecondDelimiter+1);
            int millisecondsStrLength = millisecondsStr.length();
            if(millisecondsStrLength > milliSecondsFormatterStrLength) {
                timestampAsString = timestampAsString.substring(0, timestampAsString.length()- (millisecondsStrLength - milliSecondsFormatterStrLength));
            }
        }

        try {
            return LocalTime.parse(timestampAsString, timestampFormatter);
        } catch (DateTimeParseException e) {
            log.error("Failed to parse [" + timestampAsString + "] due to ",e);
            return null;
        }
    }

    /**
     * No fraction trimming for dates; only DateTimeParseException is caught, other exceptions
     * propagate.
     */
    public static LocalDate getLocalDate(String timestampAsString,
                                         DateTimeFormatter timestampFormatter) {
        if( timestampAsString == null) {
            return null;
        }
        try {
            return LocalDate.parse(timestampAsString, timestampFormatter);
        } catch (DateTimeParseException e) {
            log.error("Failed to parse [" + timestampAsString + "] due to ",e);
            return null;
        }

    }

    /**
     * The result's kind depends on the input: a String comes back with quotes, backslashes and
     * control characters escaped but no surrounding quotes, e.g. a"b becomes a\"b; a Map or any
     * array becomes its JSON text; anything else, such as a Number, is returned unchanged.
     */
    public static Object escapeJson(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return StringEscapeUtils.escapeJson((String) value);
        } else if ((value instanceof Map) || (value.getClass().isArray())) {
            try {
                return objectMapper.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                log.error(String.format("Failed to write %s as JSON-formatted string due to ", value), e);
                // Serialization failure is not swallowed: it is logged and rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        return value;
    }

    /**
     * object must be non-null because of getClass(); LocalTimeConvertor and ShortConvertor return
     * early on null before calling it. Example: Boolean true expecting Short gives "Can't convert
     * java.lang.Boolean [true] to Short".
     */
    public static String convertErrorMessage(Object object, Class<?> expectedType) {
        return String.format("Can't convert %s [%s] to %s",
                object.getClass().getName(),
                object,
                expectedType.getSimpleName());
    }
}
