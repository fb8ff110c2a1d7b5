/*
 * Copies values from parsed messages and table rows into targets through caller-supplied setter
 * callbacks. One setProperties reads each configured column from a message value, using the JSON
 * path for the resolved CDC operation, and hands it to a positional setter. The other copies
 * mapped row fields to named destination properties and can leave out the space type's id
 * properties.
 */
package com.mileren.di.processor.models.data;

import com.mileren.di.mdm.models.pipeline.ColumnExtraction;
import com.mileren.di.mdm.models.pipeline.ColumnMapping;
import com.mileren.di.mdm.models.pipeline.TableExtraction;
import com.mileren.di.mdm.models.pipeline.TableSpaceMapping;
import com.mileren.di.processor.models.TableRow;
import com.mileren.di.processor.models.cdc.CdcOperationEnum;
import com.mileren.di.processor.parser.parsers.Parser;
import com.mileren.metadata.SpaceTypeDescriptor;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesSetter implements Serializable {
    private final static Logger log = LogManager.getLogger(PropertiesSetter.class);

    /**
     * Matches a path like $.col followed by one lowercase dot segment, capturing $.col as group 1.
     */
    public static final Pattern IIDR_NULLABLE_PROPERTY_PATH = Pattern.compile("(\\$\\.\\w+)\\.[a-z]+");

    public interface SetValueByPosition {
        void set(int position, Object value);
    }

    public interface SetValueByName {
        void set(String name, Object value);
    }

    public void setProperties(CdcOperationEnum cdcOperation, TableExtraction tableExtraction, MessageContainer messageContainer, SetValueByPosition func) {
        Parser parser = messageContainer.getValueParser();
        // Positions follow the configured column order from 0, e.g. the third column is set at
        // position 2.
        int position = 0;
        for (ColumnExtraction columnExtraction : tableExtraction.getColumns()) {
            String jsonPath = getJsonPath(columnExtraction, cdcOperation);
            Object value = parser.getValue(jsonPath, columnExtraction.getJavaType(), columnExtraction.getExtractionFunction());
            func.set(position++, value);
        }
    }

    /**
     * An operation-specific path wins when non-empty; a null or empty one falls back to the
     * general path, so an UPDATE with no update path uses getJsonPath. A null operation throws
     * from the switch.
     */
    public static String getJsonPath(ColumnExtraction columnExtraction, CdcOperationEnum operation) {
        String jsonPath = null;
        switch (operation) {
            case INSERT:
                jsonPath = columnExtraction.getInsertJsonPath();
                break;
            case UPDATE:
                jsonPath = columnExtraction.getUpdateJsonPath();
                break;
            case DELETE:
                jsonPath = columnExtraction.getDeleteJsonPath();
                break;
        }

        if (StringUtils.isEmpty(jsonPath)) {
            jsonPath = columnExtraction.getJsonPath();
        }

        return jsonPath;
    }

    public void setProperties(SpaceTypeDescriptor spaceTypeDescriptor, TableSpaceMapping tableSpaceMapping, TableRow tableRow, SetValueByName func, boolean includingIdProp) {
        for (ColumnMapping columnMapping : tableSpaceMapping.getColumnMappings()) {
            String name = columnMapping.getSourceColumnName();
            // Source column names are checked against the space type's id property names; when
            // includingIdProp is false, matching columns are not copied.
            if (includingIdProp || !spaceTypeDescriptor.getIdPropertiesNames().contains(name)) {
                func.set(columnMapping.getDestinationColumnName(), tableRow.row().getField(name));
            }
        }
    }
}
