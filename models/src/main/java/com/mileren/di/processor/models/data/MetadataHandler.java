/*
 * Registers configured space types in the connected space and clears per-pipeline deletion
 * records. For each type it builds a descriptor from the properties, routing property, ordered
 * primary key, single-property and compound indexes, and an indexed timestamp column. The
 * descriptor is then registered through the space's type manager. Whether the space uses tiered
 * storage is read once at construction and changes index building. Under tiered storage a compound
 * index shrinks to an index on its first property, and a set of already indexed properties
 * prevents duplicates.
 */
package com.mileren.di.processor.models.data;

import com.mileren.di.mdm.models.JavaTypeEnum;
import com.mileren.di.mdm.models.space.SpaceIndex;
import com.mileren.di.mdm.models.space.SpaceProperty;
import com.mileren.di.mdm.models.space.SpaceType;
import com.mileren.di.processor.models.GigaSpaceSingleton;
import com.mileren.di.processor.models.connector.ConfigurationException;
import com.mileren.di.processor.models.exception.DiProcessorSpaceDataTypeRegistrationException;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.metadata.index.SpaceIndexFactory;
import com.mileren.metadata.index.SpaceIndexType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openspaces.core.GigaSpaceTypeManager;

public class MetadataHandler implements Serializable {
    private final static Logger log = LogManager.getLogger(MetadataHandler.class);

    private final GigaSpaceSingleton space;

    /**
     * Long column added to every registered type, with an equal-and-ordered index.
     */
    public static final String TIMESTAMP_COLUMN_NAME = "ZZ_META_DI_TIMESTAMP";
    private final boolean isTieredStorage;

    public MetadataHandler(GigaSpaceSingleton space) {
        this.space = space;
        // Read once here and cached for the lifetime of this handler.
        this.isTieredStorage = space.getGigaSpace().getSpace().getDirectProxy().getProxySettings().isTieredStorageCachePolicy();
    }

    public boolean isTieredStorage() {
        return isTieredStorage;
    }

    /**
     * Types are registered in list order. An exception from one type stops the rest, while a null
     * list only logs a warning.
     */
    public void createTypesInSpace(List<SpaceType> spaceTypes) {
        if (spaceTypes != null) {
            GigaSpaceTypeManager typeManager = space.getGigaSpace().getTypeManager();
            for (SpaceType spaceType : spaceTypes) {
                registerType(typeManager, spaceType);
            }
        } else {
            log.warn("Types definitions not found");
        }
    }

    public void clearDeletedObjectTableByPipelineId(String pipelineId) {
        // Skips the clear when the deleted-object type is not registered in the space.
        if (space.getGigaSpace().getTypeManager().getTypeDescriptor(DIHStreaming_DELETED.class) != null) {
            space.getGigaSpace().clear(new DIHStreaming_DELETED(pipelineId));
        }
    }


    /**
     * A type with no name throws ConfigurationException. A primary key position beyond the
     * property count logs an error and returns without registering this type, and the caller then
     * continues with the next type.
     */
    private void registerType(GigaSpaceTypeManager typeManager, SpaceType spaceType) {
        //Build the object model of the type
        if (spaceType.getName() == null) {
            throw new ConfigurationException("Missing 'name' key under one of space types definitions.");
        }
        SpaceTypeDescriptorBuilder builder = new SpaceTypeDescriptorBuilder(spaceType.getName());
        log.info("Register Type [" + spaceType.getName() + "]");
        // Primary key positions are 1-based, and one slot exists per property, so a type with 4
        // properties has slots 1 to 4.
        String[] primaryKeys = new String[spaceType.getProperties().size()];//allocate maximum size
        for (SpaceProperty spaceProperty : spaceType.getProperties()) {
            builder.addFixedProperty(spaceProperty.getName(), spaceProperty.getJavaType().getType());
            if (spaceProperty.getRouteKey()) {
                builder.routingProperty(spaceProperty.getName());
            }
            // A null, zero or negative position means the property is not part of the key.
            if ((spaceProperty.getPrimaryKeyPosition() != null)
                    && (spaceProperty.getPrimaryKeyPosition() > 0)) {
                if (spaceProperty.getPrimaryKeyPosition() > primaryKeys.length) {
                    log.error("spaceProperty  " + spaceProperty.getName() + " property primaryKeyPosition " + spaceProperty.getPrimaryKeyPosition() + " is out of range size " + primaryKeys.length);
                    return;
                }
                // Position 2 fills slot index 1. A later property with the same position
                // overwrites the earlier one.
                primaryKeys[spaceProperty.getPrimaryKeyPosition() - 1] = spaceProperty.getName();
            }
        }
        // Empty slots are dropped and key order is kept, e.g. property a at position 3 and b at
        // position 1 give [b, a].
        List<String> primaryKeysList = Arrays.stream(primaryKeys).filter(Objects::nonNull).collect(Collectors.toList());
        builder.idProperty(primaryKeysList);

        try {
            // Built from every single-property index plus a sole primary key. Only the tiered path
            // in createCompoundIndex adds to it, so tiered storage never indexes one property
            // twice.
            Set<String> propertyIndexSet = createPropertyIndexSet(spaceType.getIndexes(), primaryKeysList);
            for (SpaceIndex idx : spaceType.getIndexes()) {
                // Exactly one property: a plain property index with the configured index type.
                if ((idx.getProperties() != null) && (idx.getProperties().size() == 1)) {
                    String idxProp = idx.getProperties().get(0);
                    SpaceIndexType indexType = getIndexType(idx.getType());
                    log.debug("idxProp=" + idxProp + ", idx.getName()=" + idx.getName() + ", indexType=" + idx.getType());
                    builder.addPropertyIndex(idxProp, indexType);
                } else {
                    // Non-tiered compound indexes are always built as EQUAL, so any other
                    // configured type is only warned about.
                    if (com.mileren.di.mdm.models.space.SpaceIndexType.EQUAL != idx.getType()) {
                        log.warn("Check '{}' type definition. Only '{}' type is supported for compound index. '{}' value will be ignored.", spaceType.getName(), SpaceIndexType.EQUAL, idx.getType());
                    }
                    // Null properties skip the index with a warning. Any other list of zero, two
                    // or more properties goes to createCompoundIndex.
                    if (idx.getProperties() != null) {
                        String[] indexes = idx.getProperties().toArray(new String[]{});
                        createCompoundIndex(builder,propertyIndexSet, idx, indexes);
                    } else {
                        log.warn("Index {} can not be added to type {} because it has no properties.", spaceType.getName(), idx.getType());
                    }
                }
            }
            // Added after the configured properties, so every type registered here carries the
            // timestamp column.
            registerTimestampSpaceTypeProperty(builder);

            SpaceTypeDescriptor spaceTypeDescriptor  = builder.create();

            log.info("BEFORE REGISTER TYPE:" + spaceTypeDescriptor.getTypeName());

            typeManager.registerTypeDescriptor(spaceTypeDescriptor);
            log.info("Registered space type '{}'", spaceTypeDescriptor.getTypeName());

        } catch (IllegalArgumentException e) {
            log.warn("Failed to register type [" + spaceType.getName() + "] due to ", e);
            throw new DiProcessorSpaceDataTypeRegistrationException(e);
        }
    }

    /**
     * With tiered storage, only the first listed property is indexed, using the configured type,
     * and only if it is not in the set yet. Otherwise an EQUAL compound index over all listed
     * properties is added, with the index's name and unique flag.
     */
    private void createCompoundIndex(SpaceTypeDescriptorBuilder builder, Set<String> propertyIndexSet, SpaceIndex idx, String[] indexes) {
        if (isTieredStorage) {
            String firstIdxProp = indexes[0];
            log.warn("Index {} defined more than one property but only the first property {} is used to create it because tiered storage space", idx.getName(), firstIdxProp);
            if (propertyIndexSet.contains(firstIdxProp)){
                return;
            }
            SpaceIndexType indexType = getIndexType(idx.getType());
            builder.addPropertyIndex(firstIdxProp, indexType);
            // Recorded so that a later compound index starting with the same property is skipped.
            propertyIndexSet.add(firstIdxProp);
        } else {
            log.debug("INDEXES=" + Arrays.toString(indexes)
                    + ", idx.getName()=" + idx.getName()
                    + ", type" + idx.getType());
            builder.addIndex(SpaceIndexFactory.createCompoundIndex(indexes, SpaceIndexType.EQUAL, idx.getName(), idx.getUnique()));
        }
    }

    /**
     * Creates property index for 1 property indexes.
     *
     * For Tiered Storage only 1 property index supported. This list is used to check if we have already such an index and not create duplicate one.
     * In addition primary key is added to this set.
     *
     * @param indexes - list of DI built indexes
     * @param primaryKeysList - list of primary keys
     * @return property index set
     */
    private Set<String> createPropertyIndexSet(List<SpaceIndex> indexes, List<String> primaryKeysList) {
        // e.g. single-property indexes on city and zip plus the sole key id give {city, zip, id}.
        Set<String> propertyIndexSet = indexes.stream()
                .filter(spaceIndex -> isPropertyIndex(spaceIndex))
                .map(spaceIndex -> spaceIndex.getProperties().get(0))
                .collect(Collectors.toSet());
        // Only a single-column key is added; with keys [a, b] the set holds just the index
        // properties.
        if (primaryKeysList.size() == 1) {
            propertyIndexSet.add(primaryKeysList.get(0));
        }
        return propertyIndexSet;
    }

    private boolean isPropertyIndex(SpaceIndex spaceIndex) {
        return (spaceIndex.getProperties() != null) && (spaceIndex.getProperties().size() == 1);
    }

    /**
     * Static, so the same column and index can be added to any builder without a handler instance.
     */
    public static void registerTimestampSpaceTypeProperty(SpaceTypeDescriptorBuilder builder) {
        builder.addFixedProperty(TIMESTAMP_COLUMN_NAME, JavaTypeEnum.Long.getType());
        builder.addPropertyIndex(TIMESTAMP_COLUMN_NAME, SpaceIndexType.EQUAL_AND_ORDERED);
    }

    /**
     * Maps configuration index types to space index types of the same name. A null type throws
     * from the switch.
     */
    private SpaceIndexType getIndexType(com.mileren.di.mdm.models.space.SpaceIndexType type) {
        switch (type) {
            case NONE:
                return SpaceIndexType.NONE;
            case DEFAULT:
                return SpaceIndexType.DEFAULT;
            case EQUAL:
                return SpaceIndexType.EQUAL;
            case EQUAL_AND_ORDERED:
                return SpaceIndexType.EQUAL_AND_ORDERED;
            case ORDERED:
                return SpaceIndexType.ORDERED;
        }
        // Reached only by a constant not listed above.
        return SpaceIndexType.NONE;
    }

}
