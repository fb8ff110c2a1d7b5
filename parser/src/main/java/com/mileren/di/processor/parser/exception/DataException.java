/*
 * Unchecked exception for data that can't be converted; the typed constructor fills SLF4J-style {}
 * placeholders from the arguments, then appends " of type " and the Java type.
 */
package com.mileren.di.processor.parser.exception;

import com.mileren.di.mdm.models.JavaTypeEnum;

import org.slf4j.helpers.MessageFormatter;

public class DataException extends RuntimeException {

    public DataException(String format, JavaTypeEnum javaType, Object... objects) {

        super(MessageFormatter.arrayFormat(format, objects).getMessage() + " of type " + javaType);
    }

    public DataException(String errMsg) {

        super(errMsg);
    }

}
