/*
 * Forwards each raw Kafka record to Flink unchanged, with its byte-array key and value, and
 * reports the produced type as the raw ConsumerRecord class without type parameters.
 */
package com.mileren.di.processor.models;

import java.io.IOException;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaRecordDeserializationSchema;
import org.apache.flink.util.Collector;
import org.apache.kafka.clients.consumer.ConsumerRecord;

public class DiKafkaRecordDeserializationSchema implements KafkaRecordDeserializationSchema<ConsumerRecord> {


    @Override
    public void deserialize(ConsumerRecord<byte[], byte[]> consumerRecord, Collector<ConsumerRecord> collector) throws IOException {
        collector.collect(consumerRecord);
    }

    @Override
    public TypeInformation<ConsumerRecord> getProducedType() {
        return TypeInformation.of(ConsumerRecord.class);
    }
}
