/*
 * Converts one extracted value to a Short, accepting Shorts, other numbers and numeric strings,
 * and supplies a Short array factory.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ShortConvertor implements ElementConvertor {

    @Override
    public Object extract(Object object) {
        if(object == null) return null;
        if (object instanceof Short) {
            return object;
        } else if (object instanceof Number) {
            // Narrowing conversion: fractions are truncated and large values wrap, e.g. 3.9
            // becomes 3 and 70000 becomes 4464 (70000 - 65536).
            return ((Number)object).shortValue();
        } else if(object instanceof String) {
            // Non-numeric or out-of-range text such as "40000" throws NumberFormatException from
            // Short.valueOf.
            return Short.valueOf((String) object);
        } else {
             String msg = FormatterUtils.convertErrorMessage(object, Short.class);
             log.error(msg);
             throw new PartialPathException(msg, JavaTypeEnum.Short);
        }
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return Short[]::new;
    }
}
