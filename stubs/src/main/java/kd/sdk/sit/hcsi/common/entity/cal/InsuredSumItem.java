// Stand-in for the host platform's extension SDK: a sum item and the insurance items it adds up.
package kd.sdk.sit.hcsi.common.entity.cal;

import java.io.Serializable;
import java.util.List;

public class InsuredSumItem implements Serializable {
    private final Long sumItemId;
    private final String sumItemName;
    private final List<Long> itemIdList;
    private final Long dataTypeId;

    public InsuredSumItem(Long sumItemId, String sumItemName, List<Long> itemIdList, Long dataTypeId) {
        this.sumItemId = sumItemId;
        this.sumItemName = sumItemName;
        this.itemIdList = itemIdList;
        this.dataTypeId = dataTypeId;
    }

    public Long getSumItemId() {
        return sumItemId;
    }

    public String getSumItemName() {
        return sumItemName;
    }

    public List<Long> getItemIdList() {
        return itemIdList;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }
}
