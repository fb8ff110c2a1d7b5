/*
 * One link of an extraction chain: looks up its node name in a Map and hands the result to the
 * next extractor.
 */
package com.mileren.di.processor.parser.parsers;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class PathNodeExtractor implements PathExtractor {
    private final String nodeName;
    private final PathExtractor next;

    public PathNodeExtractor(String nodeName, PathExtractor next) {
        this.nodeName = nodeName;
        this.next = next;
    }

    @Override
    public Object extract(Object object) {
        if(object == null) return null;
        // A missing key passes null on; a non-map value is logged and ends the chain with null
        // instead of throwing.
        if (object instanceof Map) {
            return next.extract(((Map<?, ?>) object).get(nodeName));
        } else {
            log.error("Object is not map {}", object);
            return null;
        }
    }
}
