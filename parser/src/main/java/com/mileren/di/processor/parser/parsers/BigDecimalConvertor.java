/*
 * Turns a decoded value into a BigDecimal. It accepts BigDecimal, any Number or a numeric String,
 * returns null for null and raises PartialPathException for anything else.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BigDecimalConvertor implements ElementConvertor {
    @Override
    public Object extract(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof BigDecimal) {
            return object;
        }
        if (object instanceof Double || object instanceof Float) {
            // BigDecimal.valueOf goes through the double's decimal string, so Double 0.1 becomes
            // 0.1 and not its long binary expansion.
            return BigDecimal.valueOf(((Number) object).doubleValue());
        }
        if (object instanceof BigInteger) {
            // A JSON integer beyond the long range is decoded as a BigInteger and kept exactly.
            return new BigDecimal((BigInteger) object);
        }
        if (object instanceof Number) {
            // Other numbers go through longValue, so Integer 42 becomes 42 and any fractional part
            // is dropped.
            return BigDecimal.valueOf(((Number) object).longValue());
        }
        if (object instanceof String) {
            // Text that isn't numeric, such as "12x", throws NumberFormatException rather than
            // PartialPathException.
            return new BigDecimal((String) object);
        }
        String msg = FormatterUtils.convertErrorMessage(object, BigDecimal.class);
        log.error(msg);
        throw new PartialPathException(msg, JavaTypeEnum.BigDecimal);
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return BigDecimal[]::new;
    }
}
