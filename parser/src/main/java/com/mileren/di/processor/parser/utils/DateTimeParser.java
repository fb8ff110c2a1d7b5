/*
 * Holds three formatters for timestamps, times and dates, built once from caller-supplied patterns
 * with defaults for nulls, and parses strings into java.time and java.sql values with them. The
 * timestamp path first trims surplus fractional-second digits to the precision computed from the
 * timestamp pattern, then parses, logging and returning null on failure. The time and date paths
 * parse directly, so their parse errors propagate. Each java.sql method delegates to its java.time
 * counterpart and converts only a non-null result.
 */
package com.mileren.di.processor.parser.utils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class DateTimeParser {

    public final static String defaultDateTimePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS";
    public final static String defaultTimePattern     = "HH:mm:ss";
    public final static String defaultDatePattern     = "yyyy-MM-dd";

    @Getter
    private final DateTimeFormatter timestampFormatter;
    @Getter
    private final DateTimeFormatter timeFormatter;
    @Getter
    private final DateTimeFormatter dateFormatter;
    /**
     * Count of S characters after the last '.' of the timestamp pattern, or -1; 9 for the default
     * pattern.
     */
    private final int milliSecondsTimestampFormatterStrLength;

    public final static char MILLISECONDS_DELIMITER = '.';


    public DateTimeParser(String timestampFormat, String timeFormat, String dateFormat) {

        String timestampTimePattern = timestampFormat != null ? timestampFormat : defaultDateTimePattern;
        // DateTimeFormatter.ofPattern throws IllegalArgumentException for an invalid pattern, so a
        // bad format fails construction. With no format, the ISO formatter reads the default
        // pattern's text with 0 to 9 fraction digits, which a fixed SSSSSSSSS would not.
        timestampFormatter = timestampFormat != null ? DateTimeFormatter.ofPattern(timestampTimePattern) : DateTimeFormatter.ISO_LOCAL_DATE_TIME;

        String timePattern = timeFormat != null ? timeFormat : defaultTimePattern;
        timeFormatter = DateTimeFormatter.ofPattern(timePattern);

        String datePattern = dateFormat != null ? dateFormat : defaultDatePattern;
        dateFormatter = DateTimeFormatter.ofPattern(datePattern);

        milliSecondsTimestampFormatterStrLength = getMillisecondsStringLength(timestampTimePattern);
    }

    /**
     * Examples: "HH:mm:ss.SSS" gives 3; "yyyy.MM.dd" gives -1 because "dd" is not all S; a pattern
     * with no '.', or only one at index 0, gives -1.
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

    public Timestamp parseTimestamp(String timestampAsString) {
        LocalDateTime localDateTime = parseLocalDateTime(timestampAsString);
        return localDateTime != null ? Timestamp.valueOf(localDateTime) : null;
    }

    public LocalDateTime parseLocalDateTime(String timestampAsString) {
        if(timestampAsString == null) {
            return null;
        }

        // Trim fractional-second digits beyond the precision of the timestamp formatter
        int millisecondDelimiter = timestampAsString.lastIndexOf(MILLISECONDS_DELIMITER);
        if(millisecondDelimiter > 0) {
            String millisecondsStr = timestampAsString.substring(millisecondDelimiter+1);
            int millisecondsStrLength = millisecondsStr.length();
            // With a length of -1, a '.' trims the fraction and the dot too: "10:00:00.5" loses
            // 2 characters. With 3, "10:00:00.123456" loses 3 and becomes "10:00:00.123". The last
            // '.' in the string is used, and only when digits alone follow it, so the dots of
            // "2020.01.01 10:00:00" are no fraction.
            if(millisecondsStrLength > milliSecondsTimestampFormatterStrLength && millisecondsStr.chars().allMatch(Character::isDigit)) {
                timestampAsString = timestampAsString.substring(0, timestampAsString.length()- (millisecondsStrLength - milliSecondsTimestampFormatterStrLength));
            }
        }

        try {
            return LocalDateTime.parse(timestampAsString, timestampFormatter);
        } catch (DateTimeParseException e) {
            log.error("Failed to parse [" + timestampAsString + "] due to ",e);
            return null;
        }
    }


    public java.sql.Time parseTime(String timestampAsString) {

        LocalTime localTime = parseLocalTime(timestampAsString);
        return localTime != null ? java.sql.Time.valueOf(localTime) : null;
    }

    public LocalTime parseLocalTime(String timestampAsString) {
        if( timestampAsString == null) {
            return null;
        }
        // Unlike parseLocalDateTime, there is no trimming or catch here, so a mismatched string
        // throws DateTimeParseException.
        return LocalTime.parse(timestampAsString, timeFormatter);
    }

    public Date parseDate(String timestampAsString) {
        LocalDate localDate = parseLocalDate(timestampAsString);
        return localDate != null ? Date.valueOf(localDate) : null;
    }

    public LocalDate parseLocalDate(String timestampAsString) {
        if( timestampAsString == null) {
            return null;
        }
        return LocalDate.parse(timestampAsString, dateFormatter);
    }

}
