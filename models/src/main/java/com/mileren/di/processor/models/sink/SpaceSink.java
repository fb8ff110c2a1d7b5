/*
 * A Flink Sink2 entry point that writes OpDocsList records into a space. It holds the space
 * access, pipeline configuration, metric reporter factories, failed-document sender and partition
 * id generator, and hands the same set to every writer it creates. createWriter picks the MVCC
 * writer when the space proxy reports MVCC enabled and the plain task writer otherwise. Sink is
 * Serializable, so these fields are serialized with the sink when Flink distributes it.
 */
package com.mileren.di.processor.models.sink;

import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.processor.models.GigaSpaceSingleton;
import com.mileren.di.processor.models.aggregate.PartitionIdGenerator;
import com.mileren.di.processor.models.mapper.OpDocsList;
import com.mileren.di.processor.models.metrics.MessageReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationReporterFactory;
import com.mileren.di.processor.models.metrics.SpaceOperationTimeReporterFactory;

import org.apache.flink.api.connector.sink2.Sink;
import org.apache.flink.api.connector.sink2.SinkWriter;

public class SpaceSink implements Sink<OpDocsList> {

    private final GigaSpaceSingleton gigaSpaceSingleton;
    private final FullProcessorConfig pipelineExtractionConfig;
    private final SpaceOperationReporterFactory spaceOperationReporterFactory;
    private final SpaceOperationTimeReporterFactory spaceOperationTimeReporterFactory;
    private final FailedOpDocSender failedOpDocSender;
    private final MessageReporterFactory messageReporterFactory;
    private PartitionIdGenerator partitionIdGenerator;


    public SpaceSink(
        GigaSpaceSingleton gigaSpaceSingleton,
        FullProcessorConfig pipelineExtractionConfig,
        SpaceOperationReporterFactory spaceOperationReporterFactory,
        SpaceOperationTimeReporterFactory spaceOperationTimeReporterFactory,
        FailedOpDocSender failedOpDocSender,
        MessageReporterFactory messageReporterFactory,
        PartitionIdGenerator partitionIdGenerator
    ) {
        this.gigaSpaceSingleton = gigaSpaceSingleton;
        this.pipelineExtractionConfig = pipelineExtractionConfig;
        this.spaceOperationReporterFactory = spaceOperationReporterFactory;
        this.spaceOperationTimeReporterFactory = spaceOperationTimeReporterFactory;
        this.failedOpDocSender = failedOpDocSender;
        this.messageReporterFactory = messageReporterFactory;
        this.partitionIdGenerator = partitionIdGenerator;
    }

    /**
     * Flink calls this once per parallel writer subtask. Each call checks the MVCC setting again
     * and passes that subtask's writer metric group.
     */
    @Override
    public SinkWriter<OpDocsList> createWriter(InitContext context) {
        if (gigaSpaceSingleton.getGigaSpace().getSpace().getDirectProxy().getProxySettings().isMvccEnabled()) {
            // Unlike the plain writer, the MVCC writer opens an admin connection and ZooKeeper
            // generations state in its constructor, so creating it can fail with
            // MVCCGenerationStateException.
            return new MvccSpaceSinkTaskWriter(context.metricGroup(), pipelineExtractionConfig, gigaSpaceSingleton,
                    spaceOperationReporterFactory, spaceOperationTimeReporterFactory, failedOpDocSender,
                    messageReporterFactory, partitionIdGenerator);
        } else {
            return new SpaceSinkTaskWriter(context.metricGroup(), pipelineExtractionConfig, gigaSpaceSingleton,
                    spaceOperationReporterFactory, spaceOperationTimeReporterFactory, failedOpDocSender,
                    messageReporterFactory, partitionIdGenerator);
        }
    }

}
