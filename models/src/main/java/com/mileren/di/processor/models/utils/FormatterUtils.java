package com.mileren.di.processor.models.utils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that line up a timestamp string's fractional seconds with a DateTimeFormatter
 * pattern before parsing.
 */
public class FormatterUtils {

    private static final Logger log = LogManager.getLogger(FormatterUtils.class);

    public static final char MILLISECONDS_DELIMITER = '.';

    /**
     * Returns number of characters, which holds the millisecond part inside given
     * timestampFormatPattern.
     * Provided time stamp format pattern should end with the milliseconds part. In
     * case that provided timestamp format does not have milliseconds or ends
     * without the milliseconds part, -1 will be returned
     *
     * @param timestampFormatPattern timestamp format pattern
     * @return length of the millisecond string (ex: 3 for yyyy-MM-dd HH:mm:ss.SSS)
     */
    public static int getMillisecondsStringLength(String timestampFormatPattern) {
        int millisecondsStrLength = -1;

        // If such a delimiter does not exist in given format of timestamp, we should
        // not mark this temporal format as millisecond truncatable
        int milliSecondsDelimiterIndex = timestampFormatPattern.lastIndexOf(MILLISECONDS_DELIMITER);
        // Index 0 is excluded, so a pattern starting with '.' counts as having no milliseconds. A
        // pattern ending with '.' returns 0, not -1.
        if (milliSecondsDelimiterIndex > 0) {
            // Extract millisecond part from given timestamp format
            String millisecondsStr = timestampFormatPattern.substring(milliSecondsDelimiterIndex + 1);
            millisecondsStrLength = millisecondsStr.length();

            // Validate that there are no invalid characters (such character should have
            // been part of milliseconds)
            for (int i = 0; i < millisecondsStrLength; i++) {
                // Any non-'S' character after the last '.', such as a quoted zone suffix, gives
                // -1.
                if (millisecondsStr.charAt(i) != 'S') {
                    // In case that there are other characters besides milliseconds,
                    // truncation of milliseconds should not be set up
                    millisecondsStrLength = -1;
                    break;
                }
            }

        }

        return millisecondsStrLength;
    }

    /**
     * Returns java.sql.Timestamp instance based on given string timestamp and
     * appropriate defined DateTimeFormatter.
     *
     * @param timestampAsString string timestamp candidate to be transformed to
     *                          timestamp
     * @param timestampFormatter formatter which should hold specified date format
     *                          part which should be used by timestamp creation
     * @param milliSecondsFormatterStrLength should hold number of millisecond
     *                          characters inside given timestampFormatter
     * @return java.sql.Timestamp instance that has been built from given timestamp
     *         as string, or null if it could not be parsed
     */
    public static Timestamp getTimestamp(String timestampAsString,
            DateTimeFormatter timestampFormatter, int milliSecondsFormatterStrLength) {
        LocalDateTime localDateTime = getLocalDateTime(timestampAsString,
            timestampFormatter, milliSecondsFormatterStrLength);

        // Null is passed through, so callers get null for both missing and unparseable input.
        return localDateTime != null ? Timestamp.valueOf(localDateTime) : null;
    }

    /**
     * Returns java.time.LocalDateTime instance based on given string timestamp and
     * appropriate defined DateTimeFormatter.
     *
     * @param timestampAsString               string timestamp candidate to be
     *                                        transformed to timestamp
     * @param timestampFormatter              formatter which should hold specified
     *                                        date format
     *                                        part which should be used by timestamp
     *                                        creation
     * @param milliSecondsFormatterStrLength  should hold number of millisecond
     *                                        characters inside given
     *                                        timestampFormatter
     * @return java.time.LocalDateTime instance that has been built from given
     *         timestamp as string, or null if it could not be parsed
     */
    public static LocalDateTime getLocalDateTime(String timestampAsString,
            DateTimeFormatter timestampFormatter, int milliSecondsFormatterStrLength) {
        if (timestampAsString == null) {
            return null;
        }

        // Check if there are more digits in timestamp, milliseconds, than the formatter
        // supports. If such a case occurs and formatter supports less digits than the
        // timestamp for milliseconds, timestamp should be trimmed to match to the
        // formatter
        int millisecondDelimiter = timestampAsString.lastIndexOf(MILLISECONDS_DELIMITER);
        // Strings whose fraction is no longer than the formatter's are passed to the parser
        // unchanged.
        if (millisecondDelimiter > 0) {
            String millisecondsStr = timestampAsString.substring(millisecondDelimiter + 1);
            int millisecondsStrLength = millisecondsStr.length();

            // A -1 from getMillisecondsStringLength also trims here: for "2020-01-01 10:00:00.123"
            // it drops 4 characters, the '.' included, leaving "2020-01-01 10:00:00". Only digits
            // are a fraction, so the text after the last dot of "2020.01.01 10:00:00" stays.
            if (millisecondsStrLength > milliSecondsFormatterStrLength
                    && millisecondsStr.chars().allMatch(Character::isDigit)) {
                // Cuts the extra digits from the end of the string, so they must be the last
                // characters. With a length of 3, "…00.123456" becomes "…00.123".
                timestampAsString = timestampAsString.substring(0, timestampAsString.length()
                        - (millisecondsStrLength - milliSecondsFormatterStrLength));
            }
        }

        try {
            return LocalDateTime.parse(timestampAsString, timestampFormatter);
        } catch (DateTimeParseException e) {
            // A parse failure is only logged, and the method returns null, just as it does for
            // null input.
            log.error("Failed to parse [" + timestampAsString + "] due to ", e);
        }

        return null;
    }

}
