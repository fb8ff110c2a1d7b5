/* Stand-in for the data space client API, which can't be had here: registers and looks up the types of a space. */
package org.openspaces.core;

import com.mileren.internal.server.space.SpaceImpl;
import com.mileren.metadata.SpaceTypeDescriptor;

public class GigaSpaceTypeManager {
    private final SpaceImpl space;

    GigaSpaceTypeManager(SpaceImpl space) {
        this.space = space;
    }

    public SpaceTypeDescriptor getTypeDescriptor(String typeName) {
        return space.getTypeDescriptor(typeName);
    }

    /**
     * A class's type is known once an instance of it was written.
     */
    public SpaceTypeDescriptor getTypeDescriptor(Class<?> type) {
        return space.getTypeDescriptor(type.getName());
    }

    public void registerTypeDescriptor(SpaceTypeDescriptor typeDescriptor) {
        space.registerType(typeDescriptor);
    }
}
