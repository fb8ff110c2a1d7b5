package com.mileren.di.processor.models.data;

import com.mileren.di.processor.parser.parsers.Parser;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One Kafka message: its topic and the parsers holding its key and value.
 */
@AllArgsConstructor
@Getter
public class MessageContainer {
    private final String topic;
    private final Parser keyParser;
    private final Parser valueParser;
}
