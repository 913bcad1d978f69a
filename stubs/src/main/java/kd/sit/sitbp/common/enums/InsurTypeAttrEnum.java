// Replacement of the SIT base library (kd.sit.sitbp): the preset insurance type attributes, by the
// ids of their sitbs_insuranceprop records.
package kd.sit.sitbp.common.enums;

public enum InsurTypeAttrEnum {
    PAY_BASE_OF_EMPLOYEE(1010L),
    PAY_BASE_OF_COMPANY(1020L),
    PAY_BASE_TOP_OF_EMPLOYEE(1030L),
    PAY_BASE_BOTTOM_OF_EMPLOYEE(1040L),
    PAY_BASE_TOP_OF_COMPANY(1050L),
    PAY_BASE_BOTTOM_OF_COMPANY(1060L),
    PAY_PROPORTION_OF_EMPLOYEE(1070L),
    PAY_PROPORTION_OF_COMPANY(1080L),
    PAY_FIXED_OF_EMPLOYEE(1090L),
    PAY_FIXED_OF_COMPANY(1100L),
    PAY_AMOUNT_OF_EMPLOYEE(1110L),
    PAY_AMOUNT_OF_COMPANY(1120L),
    COMP_AMOUNT_OF_EMPLOYEE(1130L),
    COMP_AMOUNT_OF_COMPANY(1140L);

    private final Long id;

    InsurTypeAttrEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
