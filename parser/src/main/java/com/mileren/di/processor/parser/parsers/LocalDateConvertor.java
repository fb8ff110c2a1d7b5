/*
 * Converts a decoded value to a LocalDate. Only strings are parsed, using the shared
 * DateTimeParser's date format. Null gives null, and any other type raises PartialPathException.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.DateTimeParser;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.time.LocalDate;
import java.util.function.IntFunction;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@AllArgsConstructor
public class LocalDateConvertor implements ElementConvertor {
    private final DateTimeParser dateTimeParser;

    @Override
    public Object extract(Object object) {
        if (object == null) {
            return null;
        }
        // Only a String is parsed. A JSON number such as an epoch value gets here as Integer or
        // Long and falls through to the error.
        if (object instanceof String) {
            return dateTimeParser.parseLocalDate((String) object);
        }
        String msg = FormatterUtils.convertErrorMessage(object, LocalDate.class);
        log.error(msg);
        throw new PartialPathException(msg, JavaTypeEnum.LocalDate);
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        // Lets ArrayConvertor build a LocalDate[] from a JSON array of date strings.
        return LocalDate[]::new;
    }
}
