// Replacement of the SIT base library (kd.sit.sitbp): a list control bound to an entity type built
// at run time (a list's entity with properties added), not to the one the metadata gives.
package kd.sit.sitbp.common.model;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class SitEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public SitEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The type the list's columns bind to. */
    public MainEntityType getEntityType() {
        return entityType;
    }
}
