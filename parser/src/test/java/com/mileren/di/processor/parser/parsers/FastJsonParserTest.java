/*
 * Checks FastJsonParser through its public calls: parse loads one JSON message, getValue follows a
 * $. path and converts what it finds to the requested JavaTypeEnum, and containsValue tells
 * whether a path holds a non-null value. Most checks go through value, which wraps a literal as
 * property v of a fresh parser, so each conversion starts from an empty parser. The three
 * constructor strings act as date-time, time and date patterns, judged by the inputs the date
 * tests accept. With null patterns, an ISO local date-time is still read.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.pipeline.ExtractionFunction;
import com.mileren.di.processor.parser.exception.JsonParseException;
import com.mileren.di.processor.parser.exception.PartialPathException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FastJsonParserTest {
    /**
     * JUnit makes a new test instance for each test method, so this parser starts empty in every
     * test.
     */
    private final FastJsonParser parser = parser();

    private static FastJsonParser parser() {
        // The patterns are, in order, the date-time, time and date formats: LocalDateTime uses the
        // first, LocalTime uses HH:mm, and LocalDate and SqlDate use dd/MM/yyyy.
        return new FastJsonParser("yyyy-MM-dd HH:mm:ss.SSS", "HH:mm", "dd/MM/yyyy");
    }

    private static Object value(String json, JavaTypeEnum type) {
        FastJsonParser parser = parser();
        // Each literal becomes the single property v, so the path $.v reaches it at the top level.
        parser.parse("{\"v\":" + json + "}");
        return parser.getValue("$.v", type);
    }

    @Test
    void pathsWalkNestedObjectsAndGiveNullWhenAPartIsMissing() {
        parser.parse("{\"a\":{\"b\":{\"c\":5}},\"s\":\"x\",\"n\":null,\"m\":7}");
        assertEquals(5, parser.getValue("$.a.b.c", JavaTypeEnum.Integer));
        // A missing middle key gives null rather than an error, and so does a path that steps into
        // a string value.
        assertNull(parser.getValue("$.a.x.c", JavaTypeEnum.Integer));
        assertNull(parser.getValue("$.s.c", JavaTypeEnum.String));
        assertTrue(parser.containsValue("$.a"));
        assertTrue(parser.containsValue("$.m"));
        assertEquals(7, parser.getValue("$.m", JavaTypeEnum.Integer));
        // A key that is present with JSON null counts as absent, the same as a key that isn't
        // there.
        assertFalse(parser.containsValue("$.n"));
        assertFalse(parser.containsValue("$.missing"));
    }

    @Test
    void brokenJsonThrowsAndForgetsTheEarlierMessage() {
        parser.parse("{\"a\":1}");
        assertThrows(JsonParseException.class, () -> parser.parse("{broken"));
        // The failed parse leaves no message behind, so values of the earlier message are gone
        // too.
        assertFalse(parser.containsValue("$.a"));
    }

    @Test
    void convertorsTakeTheirTypeOrTextAndRefuseOtherTypes() {
        assertEquals(42, value("\"42\"", JavaTypeEnum.Integer));
        // 3.9 is cut toward zero to 3, not rounded, and an integral 3 read as Double gives 3.0.
        assertEquals(3L, value("3.9", JavaTypeEnum.Long));
        assertEquals(3.0, value("3", JavaTypeEnum.Double));
        assertEquals(new BigDecimal("0.1"), value("0.1", JavaTypeEnum.BigDecimal));
        assertEquals(true, value("\"TRUE\"", JavaTypeEnum.Boolean));
        assertEquals("5", value("5", JavaTypeEnum.String));
        assertEquals(Map.of("k", 1), value("{\"k\":1}", JavaTypeEnum.Document));
        // The 21-digit number is beyond the long range, and these checks expect it to arrive
        // exactly in both big types.
        assertEquals(new BigInteger("123456789012345678901"), value("123456789012345678901", JavaTypeEnum.BigInteger));
        assertEquals(new BigDecimal("123456789012345678901"), value("123456789012345678901", JavaTypeEnum.BigDecimal));

        // 40000 is above the largest short, 32767, so the text fails to parse; 1.5 has a fraction
        // that a BigInteger can't hold. Values that are neither text nor a kind the convertor
        // takes give PartialPathException instead.
        assertThrows(NumberFormatException.class, () -> value("\"40000\"", JavaTypeEnum.Short));
        assertThrows(NumberFormatException.class, () -> value("\"1.5\"", JavaTypeEnum.BigInteger));
        assertThrows(PartialPathException.class, () -> value("true", JavaTypeEnum.Integer));
        assertThrows(PartialPathException.class, () -> value("1", JavaTypeEnum.Boolean));
        assertThrows(PartialPathException.class, () -> value("\"x\"", JavaTypeEnum.Document));
    }

    @Test
    void arrayConvertorsConvertEachElementAndRefuseANonArray() {
        // Each element goes through the Integer convertor, so the text "2" becomes 2 and a null
        // element stays null in the array.
        assertArrayEquals(new Integer[]{1, 2, null}, (Object[]) value("[1,\"2\",null]", JavaTypeEnum.IntArray));
        assertArrayEquals(new LocalDate[]{LocalDate.of(2026, 12, 24)}, (Object[]) value("[\"24/12/2026\"]", JavaTypeEnum.LocalDateArray));
        assertThrows(PartialPathException.class, () -> value("\"1\"", JavaTypeEnum.IntArray));
    }

    @Test
    void datesAndTimesUseTheGivenPatterns() {
        // The pattern ends in SSS, and of the six fraction digits in .123456 only 123 milliseconds
        // are expected.
        assertEquals(LocalDateTime.of(2026, 12, 24, 10, 0, 0, 123_000_000),
                value("\"2026-12-24 10:00:00.123456\"", JavaTypeEnum.LocalDateTime));
        // Text that doesn't fit the date-time pattern gives null for SqlTimestamp, while the
        // LocalTime check below expects DateTimeParseException for a value with seconds.
        assertNull(value("\"24/12/2026 10:00\"", JavaTypeEnum.SqlTimestamp));
        assertEquals(Date.valueOf("2026-12-24"), value("\"24/12/2026\"", JavaTypeEnum.SqlDate));
        assertEquals(LocalTime.of(10, 15), value("\"10:15\"", JavaTypeEnum.LocalTime));
        assertThrows(DateTimeParseException.class, () -> value("\"10:15:00\"", JavaTypeEnum.LocalTime));

        FastJsonParser defaults = new FastJsonParser(null, null, null);
        defaults.parse("{\"t\":\"2026-12-24T10:00:00.5\"}");
        // With null patterns, the ISO form with T and the fraction .5 is still read, as 500
        // milliseconds.
        assertEquals(LocalDateTime.of(2026, 12, 24, 10, 0, 0, 500_000_000), defaults.getValue("$.t", JavaTypeEnum.LocalDateTime));
        FastJsonParser dotted = new FastJsonParser("yyyy.MM.dd HH:mm:ss", null, null);
        dotted.parse("{\"t\":\"2026.12.24 10:00:00\"}");
        assertEquals(LocalDateTime.of(2026, 12, 24, 10, 0), dotted.getValue("$.t", JavaTypeEnum.LocalDateTime));
        assertEquals(Timestamp.valueOf("2026-12-24 10:00:00"),
                dotted.getTimestamp("2026.12.24 10:00:00", DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"), -1));
    }

    @Test
    void extractionFunctionsWinOverTheType() {
        parser.parse("{\"name\":\"  ab  \",\"code\":\"12\",\"big\":\"40000\"}");
        // Trim wins over the Integer type and removes only the trailing spaces: "  ab  " gives "
        // ab".
        assertEquals("  ab", parser.getValue("$.name", JavaTypeEnum.Integer, ExtractionFunction.Trim));
        // ExtractShort yields a short even though String was asked for; 40000 overflows a short
        // and throws.
        assertEquals((short) 12, parser.getValue("$.code", JavaTypeEnum.String, ExtractionFunction.ExtractShort));
        assertThrows(NumberFormatException.class, () -> parser.getValue("$.big", JavaTypeEnum.String, ExtractionFunction.ExtractShort));
    }
}
