// Replacement of the SIT base library (kd.sit.sitbp): an insurance type attribute and the field
// that shows it.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class InsurTypeAttrEntity implements Serializable {
    private final Long id;
    private final String number;
    private final String name;
    private String fieldKey;

    public InsurTypeAttrEntity(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
