/*
 * Unchecked exception whose message is built from an SLF4J {} pattern filled from the arguments.
 */
package com.mileren.di.processor.models.connector;

import org.slf4j.helpers.MessageFormatter;

public class TypeDescriptorNotFoundException extends RuntimeException {

    public TypeDescriptorNotFoundException(String string, Object... objects) {
        super(MessageFormatter.arrayFormat(string, objects).getMessage());
    }
}
