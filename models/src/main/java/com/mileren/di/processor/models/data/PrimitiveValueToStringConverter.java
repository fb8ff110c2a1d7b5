/*
 * Converts parser values to strings for comparison. Boxed Integer, Long, Float, Double and Boolean
 * go through String.valueOf, e.g. 5 gives "5", while anything else is cast to String, so null
 * stays null and other types throw ClassCastException.
 */
package com.mileren.di.processor.models.data;

public class PrimitiveValueToStringConverter {
    public static String convert(Object parserValue) {
        String stringSrcValue;

        if (parserValue instanceof Integer || parserValue instanceof Double
                || parserValue instanceof Float
                || parserValue instanceof Long
                || parserValue instanceof Boolean) {// Specialized handling for some json numeric string rep
            stringSrcValue = String.valueOf(parserValue);
        } else {
            stringSrcValue = (String) parserValue;
        }
        return stringSrcValue;
    }
}
