/*
 * Serializable error-logging hook called by the mapper on failures. It logs the message and
 * throwable at error level and does not use the cause argument; subclasses can override it.
 */
package com.mileren.di.processor.models.mapper;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorLogger implements Serializable {
  private static final Logger log = LogManager.getLogger(ErrorLogger.class);

  protected void logError(ErrorCause errorCause, String message, Throwable throwable) {
    log.error(message, throwable);
  }
}
