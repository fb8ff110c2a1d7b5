/*
 * Turns a decoded value into a BigInteger. It accepts any Number or a numeric String, returns null
 * for null and raises PartialPathException for other types.
 */
package com.mileren.di.processor.parser.parsers;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.processor.parser.exception.PartialPathException;
import com.mileren.di.processor.parser.utils.FormatterUtils;

import java.math.BigInteger;
import java.util.function.IntFunction;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BigIntegerConvertor implements ElementConvertor {
    @Override
    public Object extract(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof BigInteger) {
            // A JSON integer beyond the long range is decoded as a BigInteger and kept exactly.
            return object;
        }
        if (object instanceof Number) {
            // Every other Number goes through longValue, so Double 3.9 becomes 3.
            return BigInteger.valueOf(((Number) object).longValue());
        }
        if (object instanceof String) {
            // Text that isn't an integer, such as "1.5", throws NumberFormatException, not
            // PartialPathException.
            return new BigInteger((String) object);
        }
        String msg = FormatterUtils.convertErrorMessage(object, BigInteger.class);
        log.error(msg);
        throw new PartialPathException(msg, JavaTypeEnum.BigInteger);
    }

    @Override
    public IntFunction<Object[]> newArrayFunction() {
        return BigInteger[]::new;
    }
}
