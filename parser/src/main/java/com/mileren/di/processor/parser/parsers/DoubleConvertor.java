/*
 * Converts one extracted value to a Double, accepting Doubles, other numbers and numeric strings,
 * and supplies a Double array factory.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class DoubleConvertor implements ElementConvertor {

    @Override
    public Object extract(Object object) {
        if(object == null) return null;
        if (object instanceof Double) {
            return object;
        } else if (object instanceof Number) {
            // Other numbers are converted with doubleValue, e.g. 3 becomes 3.0.
            return ((Number)object).doubleValue();
        } else if(object instanceof String) {
            // Text that isn't a number throws NumberFormatException from Double.valueOf.
            return Double.valueOf((String) object);
        } else {
             String msg = FormatterUtils.convertErrorMessage(object, Double.class);
             log.error(msg);
             throw new PartialPathException(msg, JavaTypeEnum.Double);
        }
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return Double[]::new;
    }
}
