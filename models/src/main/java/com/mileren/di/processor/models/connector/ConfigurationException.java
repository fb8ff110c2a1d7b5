package com.mileren.di.processor.models.connector;

/**
 * A pipeline configuration that can't be used.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }
}
