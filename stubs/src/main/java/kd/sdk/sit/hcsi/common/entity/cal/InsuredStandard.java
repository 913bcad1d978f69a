// Stand-in for the host platform's extension SDK: an insurance item (type "1") or a sum item
// (type "2") shown as a column, with its data type, precision, rounding and data source.
package kd.sdk.sit.hcsi.common.entity.cal;

import java.io.Serializable;

public class InsuredStandard implements Serializable {
    private static final int DEFAULT_SCALE = 2;
    private static final int DEFAULT_DATA_LENGTH = 200;
    private final Long insuredItemId;
    private final String insuredItemName;
    private final Long dataTypeId;
    private final String type;
    private Integer scale;
    private Integer dataRound;
    private String dataSrc;

    public InsuredStandard(Long insuredItemId, String insuredItemName, Long dataTypeId) {
        this(insuredItemId, insuredItemName, dataTypeId, "1");
    }

    public InsuredStandard(Long insuredItemId, String insuredItemName, Long dataTypeId, String type) {
        this.insuredItemId = insuredItemId;
        this.insuredItemName = insuredItemName;
        this.dataTypeId = dataTypeId;
        this.type = type;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public String getInsuredItemName() {
        return insuredItemName;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public String getType() {
        return type;
    }

    /** The precision; 2 when none was set. */
    public int getScale() {
        return scale == null ? DEFAULT_SCALE : scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isScaleEmpty() {
        return scale == null;
    }

    public Integer getDataRound() {
        return dataRound;
    }

    public void setDataRound(Integer dataRound) {
        this.dataRound = dataRound;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    /** The length of a text item's column. */
    public int getDataLength() {
        return DEFAULT_DATA_LENGTH;
    }
}
