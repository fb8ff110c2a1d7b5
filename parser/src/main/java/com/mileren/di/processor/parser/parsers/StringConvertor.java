/*
 * Converts any non-null value to its toString text, e.g. Integer 5 to "5", so it never rejects
 * input.
 */
package com.mileren.di.processor.parser.parsers;

import java.util.function.IntFunction;

public class StringConvertor implements ElementConvertor{
    @Override
    public Object extract(Object object) {
        return object == null ? null : object.toString();
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return String[]::new;
    }
}
