/*
 * One step of a value-extraction chain: takes an object and returns the extracted value.
 */
package com.mileren.di.processor.parser.parsers;

public interface PathExtractor {
    Object extract(Object object);
}
