/*
 * Turns a decoded value into a Boolean. It accepts Boolean or String, returns null for null and
 * raises PartialPathException for other types, numbers included.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;

import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BooleanConvertor implements ElementConvertor {
    @Override
    public Object extract(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Boolean) {
            return object;
        }
        if (object instanceof String) {
            // Boolean.valueOf never throws. Only "true" in any letter case gives true, so "yes" or
            // "1" give false.
            return Boolean.valueOf((String) object);
        }
        String msg = String.format("Can't convert %s to boolean", object.getClass().getName());
        log.error(msg);
        throw new PartialPathException(msg, JavaTypeEnum.Boolean);
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return Boolean[]::new;
    }
}
