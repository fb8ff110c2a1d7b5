/*
 * Checks that a decoded value is a JSON object, that is a Map. The same instance is returned, null
 * gives null, and anything else raises PartialPathException.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.util.Map;
import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class DocumentConvertor implements ElementConvertor {
    @Override
    public Object extract(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Map<?, ?>) {
            return object;
        }

        String msg = FormatterUtils.convertErrorMessage(object, Map.class);
        log.error(msg);
        throw new PartialPathException(msg, JavaTypeEnum.Document);
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        // Builds a raw Map array so ArrayConvertor can hold a list of objects.
        return Map[]::new;
    }
}
