/*
 * Turns a raw message's topic, key and value strings into a MessageContainer. The container holds
 * one parser for the key and one for the value, both created with the timestamp, time and date
 * formats from the pipeline's CDC extraction config.
 */
package com.mileren.di.processor.models.data;

import com.mileren.di.mdm.models.global.CdcExtractionConfig;
import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.processor.parser.parsers.Parser;
import com.mileren.di.processor.parser.parsers.ParserFactory;

import java.io.Serializable;

public class MessageContainerFactory implements Serializable {
    private final ParserFactory parserFactory;
    private final FullProcessorConfig dataPipelineConfig;

    public MessageContainerFactory(ParserFactory parserFactory, FullProcessorConfig dataPipelineConfig) {
        this.parserFactory = parserFactory;
        this.dataPipelineConfig = dataPipelineConfig;
    }

    /**
     * The config is read on every call, and each call builds two fresh parsers, so containers
     * never share a parser.
     */
    public MessageContainer create(String topic, String key, String value) {
        CdcExtractionConfig cdcExtractionConfig = dataPipelineConfig.getPipelineConfig().getCdcExtractionConfig();
        Parser keyParser = parserFactory.create(cdcExtractionConfig.getTimestampFormat(), cdcExtractionConfig.getTimeFormat(), cdcExtractionConfig.getDateFormat());
        // Each parser parses its input before the container is built, so the container holds
        // already parsed key and value.
        keyParser.parse(key);
        Parser valueParser = parserFactory.create(cdcExtractionConfig.getTimestampFormat(), cdcExtractionConfig.getTimeFormat(), cdcExtractionConfig.getDateFormat());
        valueParser.parse(value);
        return new MessageContainer(topic, keyParser, valueParser);
    }
}
