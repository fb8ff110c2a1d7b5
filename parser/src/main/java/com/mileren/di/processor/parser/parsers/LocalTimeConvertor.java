/*
 * Converts one extracted value to a LocalTime using the injected DateTimeParser's time format, and
 * supplies a LocalTime array factory; PathExtractorFactory builds one inside its LocalTimeArray
 * entry.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.DateTimeParser;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.time.LocalTime;
import java.util.function.IntFunction;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@RequiredArgsConstructor
@Log4j2
public class LocalTimeConvertor implements ElementConvertor{

    private final DateTimeParser dateTimeParser;
    @Override
    public Object extract(Object object) {
        if(object == null) return null;
        if (object instanceof String) {
            // Unparseable text is not caught here, so the DateTimeParseException from
            // parseLocalTime reaches the caller.
            return dateTimeParser.parseLocalTime((String) object);
        } else {
            // Any non-string input, even a number, is rejected rather than converted.
            String msg = FormatterUtils.convertErrorMessage(object, LocalTime.class);
            log.error(msg);
            throw new PartialPathException(msg, JavaTypeEnum.LocalTime);
        }

    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return LocalTime[]::new;
    }
}
