// Replacement of the SIT base library (kd.sit.sitbp): a list control made for an entity type built
// at run time (a list's entity with properties added).
package kd.sit.sitbp.common.model;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class SitEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public SitEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }
}
