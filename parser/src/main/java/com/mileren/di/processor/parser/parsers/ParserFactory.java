/*
 * Caches parsers per format combination, so repeated requests with the same three formats get the
 * same FastJsonParser instance.
 */
package com.mileren.di.processor.parser.parsers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ParserFactory implements Serializable {

    private final Map<String, Parser> parsers = new HashMap<>();
    public Parser create(String timestampFormat, String timeFormat, String dateFormat){
        // The key joins the formats with '~'; a null format appears as the text null in the key.
        return parsers.computeIfAbsent(
                timestampFormat + "~" + timeFormat + "~" + dateFormat,
                f -> new  FastJsonParser(timestampFormat, timeFormat, dateFormat)
        );
    }
}
