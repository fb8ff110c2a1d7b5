/*
 * Converts one extracted value to a Integer, accepting Integers, other numbers and numeric strings,
 * and supplies a Integer array factory.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class IntegerConvertor implements ElementConvertor {

    @Override
    public Object extract(Object object) {
        if(object == null) return null;
        if (object instanceof Integer) {
            return object;
        } else if (object instanceof Number) {
            // Other numbers are converted with intValue, e.g. 3.9 becomes 3 and 3000000000 wraps.
            return ((Number)object).intValue();
        } else if(object instanceof String) {
            // Text that isn't a number throws NumberFormatException from Integer.valueOf.
            return Integer.valueOf((String) object);
        } else {
             String msg = FormatterUtils.convertErrorMessage(object, Integer.class);
             log.error(msg);
             throw new PartialPathException(msg, JavaTypeEnum.Integer);
        }
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return Integer[]::new;
    }
}
