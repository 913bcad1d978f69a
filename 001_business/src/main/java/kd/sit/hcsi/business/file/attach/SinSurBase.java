/*
 * Carries one row of insurance-type base data for a file: a row index, identifiers, the loaded
 * DynamicObject records for the insurance type, file, standards and base version, the bsed and
 * bsled dates, an insured flag, extension and attribute maps, a description and a list of item
 * entries. The insurance-type and file getters read from the loaded record when one is set and
 * fall back to the plain fields otherwise, so setting a record overrides separately set ids,
 * numbers and names. Some setters return this for chaining while others return void, so a chain
 * must stop at a void setter.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SinSurBase {
    /**
     * 行号
     */
    private int rowIndex;
    /**
     * 标识唯一记录pk
     */
    private Long PkValue;
    /**
     * 唯一标识
     */
    private Object uniqueCode;
    /**
     * 业务对象id
     */
    private Long boId;
    /**
     * 关联参保档案对象
     */
    private DynamicObject sinSurBase;
    /**
     * 档案参保基本对象
     */
    private DynamicObject sinSurFileBaseVersion;
    /**
     * 险种id
     */
    private Long welfareTypeId;
    /**
     * 险种编号
     */
    private String welfareTypeNumber;
    /**
     * 险种名称
     */
    private String welfareTypeName;
    /**
     * 险种DY
     */
    private DynamicObject welfareType;
    /**
     * 档案id
     */
    private Long sinSurFileId;
    /**
     * 档案DY
     */
    private DynamicObject sinSurFile;
    /**
     * 档案编号
     */
    private String sinSurFileNumber;
    /**
     * 参保标准
     */
    private DynamicObject sinSurStd;
    /**
     * 档案参保标准
     */
    private DynamicObject sinSurFileStd;
    /**
     * 生效日期
     */
    private Date bsed;
    /**
     * 失效日期
     */
    private Date bsled;
    /**
     * 是否参保
     */
    private Boolean insured;

    /**
     * Extra values for the base version; the getter hands back this same map, so changes a caller
     * makes through it show up on this object.
     */
    private Map<String, Object> sinSurFileBaseExtParams;

    /**
     * Returned by reference like the extension map, and stays null until setAttribute is called.
     */
    private Map<String, Object> attribute;

    /**
     * No length check is made here; the setter stores any string, including null.
     */
    private String description;

    /**
     * Stays null until set; getInsuranceItemEntry never adds to this list.
     */
    private List<InsuranceItemEntry> insuranceItemEntries;

    /**
     * Defaults to 0 when setRowIndex was never called, since the field is a primitive int.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public DynamicObject getSinSurFileBaseVersion() {
        return sinSurFileBaseVersion;
    }

    public void setSinSurFileBaseVersion(DynamicObject sinSurFileBaseVersion) {
        this.sinSurFileBaseVersion = sinSurFileBaseVersion;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Object getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(Object uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    /**
     * Reads the id from the welfareType record when one is set and ignores welfareTypeId; for
     * example, a record with id 1001 plus setWelfareTypeId(2002) yields 1001, and 2002 comes back
     * only when no record is set.
     */
    public Long getWelfareTypeId() {
        if (welfareType != null) {
            return welfareType.getLong("id");
        }
        return welfareTypeId;
    }

    public SinSurBase setWelfareTypeId(Long welfareTypeId) {
        this.welfareTypeId = welfareTypeId;
        return this;
    }

    /**
     * Same rule as the insurance-type getters: the sinSurFile record's number wins over the plain
     * field, which is used only when no record is set.
     */
    public String getSinSurFileNumber() {
        if (sinSurFile != null) {
            return sinSurFile.getString("number");
        }
        return sinSurFileNumber;
    }

    public void setSinSurFileNumber(String sinSurFileNumber) {
        this.sinSurFileNumber = sinSurFileNumber;
    }

    public Long getPkValue() {
        return PkValue;
    }

    public void setPkValue(Long pkValue) {
        PkValue = pkValue;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    /**
     * Prefers the sinSurFile record's id, and returns null when neither the record nor
     * sinSurFileId has been set.
     */
    public Long getSinSurFileId() {
        if (sinSurFile != null) {
            return sinSurFile.getLong("id");
        }
        return sinSurFileId;
    }

    public SinSurBase setSinSurFileId(Long sinSurFileId) {
        this.sinSurFileId = sinSurFileId;
        return this;
    }

    public Date getBsed() {
        return bsed;
    }

    public SinSurBase setBsed(Date bsed) {
        this.bsed = bsed;
        return this;
    }

    /**
     * Returns the boxed flag, which stays null until setInsured is called, so unboxing it in a
     * condition needs a null check first.
     */
    public Boolean isInsured() {
        return insured;
    }

    public SinSurBase setInsured(Boolean insured) {
        this.insured = insured;
        return this;
    }

    public Map<String, Object> getSinSurFileBaseExtParams() {
        return sinSurFileBaseExtParams;
    }

    public SinSurBase setSinSurFileBaseExtParams(Map<String, Object> sinSurFileBaseExtParams) {
        this.sinSurFileBaseExtParams = sinSurFileBaseExtParams;
        return this;
    }

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, Object> attribute) {
        this.attribute = attribute;
    }

    public String getDescription() {
        return description;
    }

    public SinSurBase setDescription(String description) {
        this.description = description;
        return this;
    }

    public List<InsuranceItemEntry> getInsuranceItemEntries() {
        return insuranceItemEntries;
    }

    public void setInsuranceItemEntries(List<InsuranceItemEntry> insuranceItemEntries) {
        this.insuranceItemEntries = insuranceItemEntries;
    }

    public DynamicObject getSinSurBase() {
        return sinSurBase;
    }

    public void setSinSurBase(DynamicObject sinSurBase) {
        this.sinSurBase = sinSurBase;
    }

    public DynamicObject getSinSurStd() {
        return sinSurStd;
    }

    public void setSinSurStd(DynamicObject sinSurStd) {
        this.sinSurStd = sinSurStd;
    }

    public DynamicObject getSinSurFileStd() {
        return sinSurFileStd;
    }

    public void setSinSurFileStd(DynamicObject sinSurFileStd) {
        this.sinSurFileStd = sinSurFileStd;
    }

    /**
     * Takes the number from the welfareType record when present, else the plain field set by
     * setWelfareTypeNumber.
     */
    public String getWelfareTypeNumber() {
        if (welfareType != null) {
            return welfareType.getString("number");
        }
        return welfareTypeNumber;
    }

    public SinSurBase setWelfareTypeNumber(String welfareTypeNumber) {
        this.welfareTypeNumber = welfareTypeNumber;
        return this;
    }

    /**
     * Takes the name from the welfareType record when present, else the plain field set by
     * setWelfareTypeName.
     */
    public String getWelfareTypeName() {
        if (welfareType != null) {
            return welfareType.getString("name");
        }
        return welfareTypeName;
    }

    public SinSurBase setWelfareTypeName(String welfareTypeName) {
        this.welfareTypeName = welfareTypeName;
        return this;
    }

    public DynamicObject getWelfareType() {
        return welfareType;
    }

    /**
     * Setting this record makes getWelfareTypeId, getWelfareTypeNumber and getWelfareTypeName read
     * from it instead of their own fields.
     */
    public SinSurBase setWelfareType(DynamicObject welfareType) {
        this.welfareType = welfareType;
        return this;
    }

    public DynamicObject getSinSurFile() {
        return sinSurFile;
    }

    /**
     * Setting this record makes getSinSurFileId and getSinSurFileNumber read from it instead of
     * their own fields.
     */
    public SinSurBase setSinSurFile(DynamicObject sinSurFile) {
        this.sinSurFile = sinSurFile;
        return this;
    }

    /**
     * Each call builds a fresh entry that is not added to the list from getInsuranceItemEntries,
     * so a caller must add it there if it should be kept.
     */
    public InsuranceItemEntry getInsuranceItemEntry() {
        return new InsuranceItemEntry();
    }


}
