/*
 * Carries one insurance-file standard-setting record from raw input to saved data. The row index
 * and unique code identify where the record came from. The file, standard, person-category and
 * date fields describe it, and the SinSurBase list and extension map carry the detail. An id or
 * number can be held either as a raw value or as a loaded DynamicObject. Some setters return this
 * so they can be chained, while the others return void.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SinSurFileBase {
    /**excel行数 */
    private int rowIndex;
    /**服务端唯一编码 */
    private Object uniqueCode;
    /**
     * excel or调用服务传入的 本地新增时的主键 后续转成id
     */
    private Object pkValue;
    /**
     * 文件标识
     */
    private Long sinSurFileId;
    /**
     * 文件编号
     */
    private String sinSurFileNumber;
    /**
     * 文件
     */
    private DynamicObject sinSurFile;
    /**
     * 人员版本
     */
    private DynamicObject sinSurPersonVersion;
    /**
     * 标准库id
     */
    private Long sinSurStdId;
    /**
     * 标准库
     */
    private DynamicObject sinSurStd;
    /**
     * 标准库版本  数据库查询结果  或与文件绑定的版本
     */
    private DynamicObject sinSurStdVersion;
    /**
     * 人员类别id
     */
    private Long coandDimrefId;
    /**
     * 人员类别
     */
    private DynamicObject coandDimref;
    /**
     * 文件生效日期
     */
    private Date bsed;
    /**
     * 文件失效日期
     */
    private Date bsled;
    /**
     * 标准设置dy
     */
    private DynamicObject sinSurFileStd;
    /**
     * 基础
     */
    private List<SinSurBase> sinSurBases;
    /**
     * 标准设置扩展参数
     */
    private Map<String, Object> sinSurFileStdExtParams;




    public Object getUniqueCode() {
        return uniqueCode;
    }

    /**
     * Returns this so it can be chained with the other fluent setters.
     */
    public SinSurFileBase setUniqueCode(Object uniqueCode) {
        this.uniqueCode = uniqueCode;
        return this;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Object getPkValue() {
        return pkValue;
    }

    /**
     * Starts as the key supplied by the input. SinSurFileBaseAbstract overwrites it with the id it
     * pre-generates for the new standard-setting record.
     */
    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public DynamicObject getCoandDimref() {
        return coandDimref;
    }

    public void setCoandDimref(DynamicObject coandDimref) {
        this.coandDimref = coandDimref;
    }

    /**
     * The loaded file object wins over the raw id, which is returned only while sinSurFile is
     * null. For example, after setSinSurFileId(5L) and setSinSurFile with an object whose id is 9,
     * this returns 9.
     */
    public Long getSinSurFileId() {
        if (sinSurFile != null) {
            return sinSurFile.getLong("id");
        }
        return sinSurFileId;
    }

    public SinSurFileBase setSinSurFileId(Long sinSurFileId) {
        this.sinSurFileId = sinSurFileId;
        return this;
    }

    public Long getCoandDimrefId() {
        return coandDimrefId;
    }

    public void setCoandDimrefId(Long coandDimrefId) {
        this.coandDimrefId = coandDimrefId;
    }

    public DynamicObject getSinSurPersonVersion() {
        return sinSurPersonVersion;
    }

    public void setSinSurPersonVersion(DynamicObject sinSurPersonVersion) {
        this.sinSurPersonVersion = sinSurPersonVersion;
    }

    public DynamicObject getSinSurStdVersion() {
        return sinSurStdVersion;
    }

    public void setSinSurStdVersion(DynamicObject sinSurStdVersion) {
        this.sinSurStdVersion = sinSurStdVersion;
    }

    /**
     * Same precedence as the id getter: when a file object is set, its "number" field is returned
     * and any number passed to setSinSurFileNumber is ignored.
     */
    public String getSinSurFileNumber() {
        if (sinSurFile != null) {
            return sinSurFile.getString("number");
        }
        return sinSurFileNumber;
    }

    public SinSurFileBase setSinSurFileNumber(String sinSurFileNumber) {
        this.sinSurFileNumber = sinSurFileNumber;
        return this;
    }

    public DynamicObject getSinSurFile() {
        return sinSurFile;
    }

    public SinSurFileBase setSinSurFile(DynamicObject sinSurFile) {
        this.sinSurFile = sinSurFile;
        return this;
    }

    /**
     * Prefers the id of the loaded standard object and falls back to the raw id only when
     * sinSurStd is null.
     */
    public Long getSinSurStdId() {
        if (sinSurStd != null) {
            return sinSurStd.getLong("id");
        }
        return sinSurStdId;
    }

    public SinSurFileBase setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
        return this;
    }

    public DynamicObject getSinSurStd() {
        return sinSurStd;
    }

    public SinSurFileBase setSinSurStd(DynamicObject sinSurStd) {
        this.sinSurStd = sinSurStd;
        return this;
    }

    /**
     * May be null. SinSurFileBaseAbstract copies it as is, null included, into the
     * standard-setting object.
     */
    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public Date getBsed() {
        return bsed;
    }

    public SinSurFileBase setBsed(Date bsed) {
        this.bsed = bsed;
        return this;
    }

    public DynamicObject getSinSurFileStd() {
        return sinSurFileStd;
    }

    /**
     * SinSurFileBaseAbstract first reads this as the existing database record to change. After a
     * successful build, it replaces it with the newly built object.
     */
    public void setSinSurFileStd(DynamicObject sinSurFileStd) {
        this.sinSurFileStd = sinSurFileStd;
    }

    /**
     * Must be non-null before the insured-conflict check in SinSurFileBaseAbstract runs, because
     * that check iterates the list without a null test.
     */
    public List<SinSurBase> getSinSurBases() {
        return sinSurBases;
    }

    public SinSurFileBase setSinSurBases(List<SinSurBase> sinSurBases) {
        this.sinSurBases = sinSurBases;
        return this;
    }

    public Map<String, Object> getSinSurFileStdExtParams() {
        return sinSurFileStdExtParams;
    }

    public SinSurFileBase setSinSurFileStdExtParams(Map<String, Object> sinSurFileStdExtParams) {
        this.sinSurFileStdExtParams = sinSurFileStdExtParams;
        return this;
    }

}
