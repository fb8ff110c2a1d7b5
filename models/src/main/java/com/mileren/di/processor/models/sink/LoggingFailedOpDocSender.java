/*
 * Reports failed operations by writing each one to the error log, with nothing sent elsewhere.
 */
package com.mileren.di.processor.models.sink;

import com.mileren.di.processor.models.task.FailedOpDoc;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs each failed operation with its error message and exception class.
 */
public class LoggingFailedOpDocSender implements FailedOpDocSender {
    private static final Logger log = LogManager.getLogger(LoggingFailedOpDocSender.class);

    @Override
    public void sendFailedOpDoc(FailedOpDoc failedOpDoc) {
        // The OpDoc prints through its Lombok toString, so the whole space document appears in the
        // line.
        log.error("Failed operation {} [{}]: {}", failedOpDoc.getOpDoc(), failedOpDoc.getExceptionClass(), failedOpDoc.getErrorMessage());
    }
}
