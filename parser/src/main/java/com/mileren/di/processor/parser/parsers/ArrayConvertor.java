/*
 * Turns a list into a typed array. Each element goes through the wrapped ElementConvertor, and the
 * array comes from that convertor's array constructor. Null gives null, and any value that isn't a
 * List raises PartialPathException.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@AllArgsConstructor
public class ArrayConvertor implements PathExtractor {
    private final ElementConvertor elementConvertor;


    @Override
    public Object extract(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof List<?> list) {
            // For example, ["5","7"] with BigIntegerConvertor gives BigInteger[]{5, 7}. A null
            // element stays null in the array.
            return list.stream()
                    .map(elementConvertor::extract)
                    .toArray(elementConvertor.newArrayFunction());
        }
        // The error names the array type of the element convertor, e.g. LocalDate[] and
        // LocalDateArray.
        Class<?> arrayType = elementConvertor.newArrayFunction().apply(0).getClass();
        String msg = FormatterUtils.convertErrorMessage(object, arrayType);
        log.error(msg);
        throw new PartialPathException(msg, Arrays.stream(JavaTypeEnum.values())
                .filter(type -> type.getType() == arrayType).findFirst().orElse(null));
    }
}
