/*
 * Holds one insurance attribute item of a base: the property id and value read from the input, a
 * related item object, a truncation code, and the entry id given to the item before its record is
 * built.
 */
package kd.sit.hcsi.business.file.attach;

import kd.bos.dataentity.entity.DynamicObject;

public class InsuranceItemEntry {

    /**
     * 属性项目
     */
    private Long insurancePropId;
    private DynamicObject insuranceItem;
    private String truncationCode;

    /**
     * 属性项目值
     */
    private String insurancePropValue;

    /**
     * 单据体id
     */
    private Long entryBoId;

    /**
     * Package-private, so only code in this package creates entries. paramConvert obtains them
     * through SinSurBase.getInsuranceItemEntry.
     */
    InsuranceItemEntry() {
    }

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public void setInsurancePropId(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public DynamicObject getInsuranceItem() {
        return insuranceItem;
    }

    public void setInsuranceItem(DynamicObject insuranceItem) {
        this.insuranceItem = insuranceItem;
    }

    public String getTruncationCode() {
        return truncationCode;
    }

    public void setTruncationCode(String truncationCode) {
        this.truncationCode = truncationCode;
    }

    public String getInsurancePropValue() {
        return insurancePropValue;
    }

    public void setInsurancePropValue(String insurancePropValue) {
        this.insurancePropValue = insurancePropValue;
    }

    public Long getEntryBoId() {
        return entryBoId;
    }

    /**
     * Filled by setItemEntityBoId with an id generated for t_hcsi_sinsurbaseent.
     */
    public void setEntryBoId(Long entryBoId) {
        this.entryBoId = entryBoId;
    }
}
