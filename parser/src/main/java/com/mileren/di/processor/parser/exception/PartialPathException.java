/*
 * DataException raised by the convertors when a value can't become the requested type. Both
 * constructors pass their arguments straight through, so the message ends with the type.
 */
package com.mileren.di.processor.parser.exception;

import com.mileren.di.mdm.models.JavaTypeEnum;

public class PartialPathException extends DataException {

    public PartialPathException(String format, JavaTypeEnum javaType, Object... objects) {

        super(format, javaType, objects);
    }

    public PartialPathException(String format, JavaTypeEnum javaType) {

        super(format, javaType);
    }

}
