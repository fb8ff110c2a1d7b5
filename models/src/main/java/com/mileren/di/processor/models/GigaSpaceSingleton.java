/*
 * Lazily builds one GigaSpace proxy from the pipeline config's space settings on the first
 * getGigaSpace call, registers the configured space types, clears the pipeline's deleted-objects
 * table when reconciliation asks for it, and then hands out the same proxy on every later call.
 * close() releases the configurer, the space proxy and the runtime, and marks the object closed so
 * that later getGigaSpace calls throw instead of reconnecting. The object is Serializable, but the
 * proxy, the configurer and the closed flag are transient. A deserialized copy therefore starts
 * open and without a proxy, and builds its own proxy on first use.
 */
package com.mileren.di.processor.models;

import com.mileren.di.mdm.models.pipeline.FullProcessorConfig;
import com.mileren.di.mdm.models.pipeline.SpacePipelineConfig;
import com.mileren.di.processor.models.data.MetadataHandler;
import com.mileren.di.processor.models.task.ReconciliationUtils;
import com.mileren.internal.client.spaceproxy.ISpaceProxy;
import com.mileren.management.MileRenRuntime;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.CannotFindSpaceException;
import org.openspaces.core.space.SpaceProxyConfigurer;

public class GigaSpaceSingleton implements Serializable {
    private static final Logger log = LogManager.getLogger(GigaSpaceSingleton.class);
    protected FullProcessorConfig pipelineExtractionConfig;
    protected transient GigaSpace gigaSpace;
    private transient SpaceProxyConfigurer spaceProxyConfigurer;
    private transient boolean closed;
    /**
     * Boolean.parseBoolean yields true only for the text "true" in any case, so an unset variable
     * means unsecured. As a non-transient final field, the value read where the object was
     * constructed is carried along when the object is serialized.
     */
    private final boolean SECURITY_ENABLED = Boolean.parseBoolean(System.getenv("SECURITY_ENABLED"));

    public GigaSpaceSingleton(FullProcessorConfig pipelineExtractionConfig) {
        this.pipelineExtractionConfig = pipelineExtractionConfig;
    }

    /**
     * Synchronized so that concurrent first callers create only one proxy.
     */
    public synchronized GigaSpace getGigaSpace() {
        if (closed) {
            throw new IllegalStateException("GigaSpaceSingleton is closed");
        }
        if (gigaSpace == null) {
            createGigaSpace();
        }

        return gigaSpace;
    }


    /**
     * gigaSpace is assigned before registerTypes runs, so the MetadataHandler that receives this
     * already sees a set proxy.
     */
    protected void createGigaSpace() {
        log.info("in createGigaSpace [secured: " + SECURITY_ENABLED + "]");

        try {
            SpacePipelineConfig config = pipelineExtractionConfig.getPipelineConfig().getSpaceConfig();
            spaceProxyConfigurer = new SpaceProxyConfigurer(config.getSpaceName())
                    .lookupGroups(config.getLookupGroups())
                    .lookupLocators(config.getLookupLocators())
                    .asService("pipeline", SECURITY_ENABLED);

            GigaSpaceConfigurer gigaSpaceConfigurer = new GigaSpaceConfigurer(spaceProxyConfigurer);
            gigaSpace = gigaSpaceConfigurer.gigaSpace();
            registerTypes();

        } catch (CannotFindSpaceException cannotFindSpaceException) {
            log.error("CannotFindSpaceException ", cannotFindSpaceException);
            close();
            throw cannotFindSpaceException;
        }
    }

    /**
     * Null fields are logged and skipped, so repeated calls do not fail here. It always ends with
     * MileRenRuntime.shutdown(), even if nothing was opened.
     */
    public void close() {
        log.info("closing gigaspace singleton");
        closed = true;
        if (spaceProxyConfigurer != null) {
            log.info("closing spaceProxyConfigurer");
            spaceProxyConfigurer.close();
        } else {
            log.info("spaceProxyConfigurer is null");
        }
        if (gigaSpace != null && gigaSpace.getSpace() != null) {
            ((ISpaceProxy) gigaSpace.getSpace()).close();
        } else {
            log.error("space is null");
        }
        gigaSpace = null;
        spaceProxyConfigurer = null;
        MileRenRuntime.shutdown();

    }


    /**
     * Creates the space types listed in the config first, then clears the deleted-objects rows for
     * this pipeline id, using the same handler for both steps.
     */
    public void registerTypes() {
        MetadataHandler metadataHandler = new MetadataHandler(this);
        metadataHandler.createTypesInSpace(pipelineExtractionConfig.getSpaceTypes());
        handleDeletedObjectsTableRegistrationIfNeeded(metadataHandler, pipelineExtractionConfig);
    }

    private void handleDeletedObjectsTableRegistrationIfNeeded(MetadataHandler metadataHandler,
                                                               FullProcessorConfig pipelineExtractionConfig) {
        boolean clearDeletedObjectsTable = ReconciliationUtils.clearDeletedObjectTable(pipelineExtractionConfig);
        if (clearDeletedObjectsTable) {
            metadataHandler.clearDeletedObjectTableByPipelineId(pipelineExtractionConfig.getPipelineId());
        }
    }

    protected void setPipelineExtractionConfig(FullProcessorConfig pipelineExtractionConfig) {
        this.pipelineExtractionConfig = pipelineExtractionConfig;
    }

    protected void setGigaSpace(GigaSpace gigaSpace) {
        this.gigaSpace = gigaSpace;
    }

    protected void setSpaceProxyConfigurer(SpaceProxyConfigurer spaceProxyConfigurer) {
        this.spaceProxyConfigurer = spaceProxyConfigurer;
    }

    protected void setClosed(boolean closed) {
        this.closed = closed;
    }
}
