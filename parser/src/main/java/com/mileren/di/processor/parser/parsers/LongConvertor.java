/*
 * Converts one extracted value to a Long, accepting Longs, other numbers and numeric strings,
 * and supplies a Long array factory.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class LongConvertor implements ElementConvertor {

    @Override
    public Object extract(Object object) {
        if(object == null) return null;
        if (object instanceof Long) {
            return object;
        } else if (object instanceof Number) {
            // Other numbers are converted with longValue, e.g. 3.9 becomes 3.
            return ((Number)object).longValue();
        } else if(object instanceof String) {
            // Text that isn't a number throws NumberFormatException from Long.valueOf.
            return Long.valueOf((String) object);
        } else {
             String msg = FormatterUtils.convertErrorMessage(object, Long.class);
             log.error(msg);
             throw new PartialPathException(msg, JavaTypeEnum.Long);
        }
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return Long[]::new;
    }
}
