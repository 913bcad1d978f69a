// Replacement of the SIT base library (kd.sit.sitbp): a localizable text with its resource id.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class SITI18NParam implements Serializable {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public SITI18NParam(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The text with its placeholders left as they are. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /** The text with its placeholders filled. */
    public String loadKDString(Object... args) {
        return ResManager.loadKDString(description, resourceID, systemType, args);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
