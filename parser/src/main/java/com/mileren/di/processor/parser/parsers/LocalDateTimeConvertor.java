/*
 * Converts a decoded value to a LocalDateTime. It parses strings with the shared DateTimeParser,
 * so the format matches top-level LocalDateTime fields. Null gives null, and any other type raises
 * PartialPathException.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.DateTimeParser;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.time.LocalDateTime;
import java.util.function.IntFunction;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@AllArgsConstructor
public class LocalDateTimeConvertor implements ElementConvertor {
    private final DateTimeParser dateTimeParser;

    @Override
    public Object extract(Object object) {
        if (object == null) {
            return null;
        }
        // Only a String is parsed. JSON numbers and objects, decoded as Number or Map, fall
        // through to the error.
        if (object instanceof String) {
            return dateTimeParser.parseLocalDateTime((String) object);
        }
        String msg = FormatterUtils.convertErrorMessage(object, LocalDateTime.class);
        log.error(msg);
        throw new PartialPathException(msg, JavaTypeEnum.LocalDateTime);
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        // Lets ArrayConvertor build a LocalDateTime[] when this convertor is wrapped for array
        // fields.
        return LocalDateTime[]::new;
    }
}
