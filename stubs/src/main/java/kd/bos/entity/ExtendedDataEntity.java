// Stand-in for the host platform: a record as a validator sees it (record, bill number, index).
// The bill number is the record's "number", or "billno" on bills that number their rows so.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.billNo = dataEntity.containsProperty("number") ? dataEntity.getString("number")
                : dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : null;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
