/*
 * Unchecked exception whose message is made by filling SLF4J-style {} placeholders from the given
 * arguments.
 */
package com.mileren.di.processor.parser.exception;

import org.slf4j.helpers.MessageFormatter;

public class JsonParseException extends RuntimeException {

	public JsonParseException(String format, Object... objects) {

		super(MessageFormatter.arrayFormat(format, objects).getMessage());
	}
	
}
