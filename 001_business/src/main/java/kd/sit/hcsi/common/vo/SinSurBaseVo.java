/*
 * Serializable holder of one insured-base entry: the id of an insurance property and its value,
 * set through the two-argument constructor or the setters.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;

/**
 * 参保基数分录快照：保险类别属性及其值
 */
public class SinSurBaseVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insurancePropId;

    /**
     * Kept as text, so the value's scale and format are whatever the caller put in.
     */
    private String numValue;

    public SinSurBaseVo() {
    }

    public SinSurBaseVo(Long insurancePropId, String numValue) {
        this.insurancePropId = insurancePropId;
        this.numValue = numValue;
    }

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public void setInsurancePropId(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public String getNumValue() {
        return numValue;
    }

    public void setNumValue(String numValue) {
        this.numValue = numValue;
    }
}
