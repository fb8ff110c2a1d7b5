/*
 * Extractor for one element type that also gives ArrayConvertor the constructor for an array of
 * that type.
 */
package com.mileren.di.processor.parser.parsers;

import java.util.function.IntFunction;

public interface ElementConvertor extends PathExtractor {
    IntFunction<Object[]> newArrayFunction();

}
