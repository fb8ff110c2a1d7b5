/*
 * Builds extraction chains that walk nested maps along a dotted path and convert the value found
 * to a requested JavaTypeEnum type. The constructor registers one convertor per supported type,
 * with array types wrapping an element convertor in ArrayConvertor and the date and time
 * convertors sharing the given DateTimeParser. createExtractor looks up the convertor for the type
 * and wraps it in PathNodeExtractors for the path's segments, so extract walks the maps first and
 * converts last.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.utils.DateTimeParser;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ArrayUtils;

import static java.util.Map.entry;

@Log4j2
public class PathExtractorFactory {

    /**
     * Built once by Map.ofEntries and immutable; each convertor instance is reused by every chain
     * built for its type.
     */
    private final Map<JavaTypeEnum, PathExtractor> convertorsMap;

    public PathExtractorFactory(DateTimeParser dateTimeParser) {
        convertorsMap = Map.ofEntries(
                entry(JavaTypeEnum.String, new StringConvertor()),
                entry(JavaTypeEnum.Double, new DoubleConvertor()),
                entry(JavaTypeEnum.Integer, new IntegerConvertor()),
                entry(JavaTypeEnum.Short, new ShortConvertor()),
                entry(JavaTypeEnum.Long, new LongConvertor()),
                entry(JavaTypeEnum.Boolean, new BooleanConvertor()),
                entry(JavaTypeEnum.BigInteger, new BigIntegerConvertor()),
                entry(JavaTypeEnum.BigDecimal, new BigDecimalConvertor()),
                entry(JavaTypeEnum.Document, new DocumentConvertor()),
                entry(JavaTypeEnum.LongArray, new ArrayConvertor(new LongConvertor())),
                entry(JavaTypeEnum.StringArray, new ArrayConvertor(new StringConvertor())),
                entry(JavaTypeEnum.ShortArray, new ArrayConvertor(new ShortConvertor())),
                entry(JavaTypeEnum.DoubleArray, new ArrayConvertor(new DoubleConvertor())),
                entry(JavaTypeEnum.BooleanArray, new ArrayConvertor(new BooleanConvertor())),
                entry(JavaTypeEnum.BigIntegerArray, new ArrayConvertor(new BigIntegerConvertor())),
                entry(JavaTypeEnum.BigDecimalArray, new ArrayConvertor(new BigDecimalConvertor())),
                entry(JavaTypeEnum.LocalDateArray, new ArrayConvertor(new LocalDateConvertor(dateTimeParser))),
                entry(JavaTypeEnum.LocalDateTimeArray, new ArrayConvertor(new LocalDateTimeConvertor(dateTimeParser))),
                entry(JavaTypeEnum.LocalTimeArray, new ArrayConvertor(new LocalTimeConvertor(dateTimeParser))),
                entry(JavaTypeEnum.DocumentArray, new ArrayConvertor(new DocumentConvertor())),
                entry(JavaTypeEnum.IntArray, new ArrayConvertor(new IntegerConvertor()))
        );
    }

    public PathExtractor createExtractor(String path, JavaTypeEnum javaTypeEnum) {
        // split drops trailing empty segments, so "a.b." yields [a, b]; a path without dots yields
        // one segment, and the chain is then just the convertor.
        String[] nodes = path.split("\\.");
        ArrayUtils.reverse(nodes);

        // Any type without an entry in the map, scalar or array, fails here before a chain is
        // built.
        PathExtractor tail = convertorsMap.get(javaTypeEnum);
        if (tail == null) {
            log.error("Failed to get convertor for type {}", javaTypeEnum);
            throw new RuntimeException("Failed to get convertor for type " + javaTypeEnum);
        }

        // Wrap from the innermost node outwards; the first path segment gets no node extractor
        for (int i = 0; i < nodes.length - 1; i++) {
            // Example: "a.b.c" reverses to [c, b, a]; the loop wraps c, then b, giving node b →
            // node c → convertor, so extract reads map.get("b").get("c") and converts that value.
            tail = new PathNodeExtractor(nodes[i], tail);
        }

        return tail;
    }
}
