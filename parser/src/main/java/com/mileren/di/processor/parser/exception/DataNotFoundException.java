/*
 * Exception for data that could not be found, built from a message, Java type and arguments.
 */
package com.mileren.di.processor.parser.exception;

import com.mileren.di.mdm.models.JavaTypeEnum;

public class DataNotFoundException extends DataException
{
    /**
     * Forwards all three values unchanged to DataException and adds no state of its own.
     */
    public DataNotFoundException(String message, JavaTypeEnum javaType, Object... args)
    {
        super(message, javaType, args);
    }
}
