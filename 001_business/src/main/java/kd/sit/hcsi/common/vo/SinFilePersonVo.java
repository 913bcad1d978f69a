/*
 * Transfer object for syncing an insurance file and its insured person from an external caller.
 * Identity, file, person and standard/base values arrive together on one instance. File-level and
 * person-level data each have their own date pair and extension map. Outcome fields sit beside the
 * inputs, so the caller reads results from the object it submitted. Every reference field starts
 * null and every boolean flag starts false, so nothing is filled in until a setter runs.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 外部接口同步社保档案及社保人员的入参，处理结果（id、失败原因、错误码）回写到同一对象
 */
public class SinFilePersonVo implements Serializable {

    /**
     * A fixed UID keeps Java serialization compatible across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /** 工号 */
    private String empNumber;
    /** 企业人id */
    private Long employeeId;
    /** 人员id */
    private Long personId;
    /** 档案id */
    private Long fileId;
    /** 实际参保单位编码 */
    private String welfarepayerNumber;
    /** 理论参保单位编码 */
    private String welfarepayertheoryNumber;
    /** 社保公积金管理组织编码 */
    private String orgNumber;
    /** 人员组编码 */
    private String empgroupNumber;
    /** 档案编号 */
    private String fileNumber;
    /** 社保管理属地编码 */
    private String manageregionNumber;
    /** 参保状态 */
    private String sinsurstatus;
    /** 档案生效日期 */
    private Date bsed;
    /** 档案失效日期 */
    private Date bsled;
    /** 是否托管人员 */
    private Boolean isescrowstaff;
    /** 档案备注 */
    private String fileComment;
    /** 档案扩展字段 */
    private Map<String, Object> fileExtparams;
    /** 户籍类型编码 */
    private String registertypeNumber;
    /** 户口性质编码 */
    private String categoryNumber;
    /** 社保账号 */
    private String sinsuraccount;
    /** 公积金账号 */
    private String housingfundac;
    /** 人员生效日期 */
    private Date bsedp;
    /** 人员失效日期 */
    private Date bsledp;
    /** 人员备注 */
    private String personComment;
    /** 人员扩展字段 */
    private Map<String, Object> personExtparams;
    /** 参保标准及基数（新增） */
    private Map<String, Object> baseStdParams;
    /** 参保标准变更 */
    private Map<String, Object> stdParams;
    /** 参保基数变更 */
    private List<Map<String, Object>> baseParams;
    /** 失败原因 */
    private String reason;
    /** 错误码 */
    private String errorCode;
    /** 参保标准或基数处理失败 */
    private boolean stdOrBaseErr;
    /** 是否处理社保人员 */
    private boolean dealPerson;
    /** 是否提交并审核 */
    private boolean generateAudit;

    /**
     * empNumber is text, while employeeId, personId and fileId are Long ids. All four start null
     * and are set independently, so nothing here keeps them consistent with each other.
     */
    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    /**
     * The actual and theory payers are separate codes held as text, not ids; both may be set, and
     * they may differ.
     */
    public String getWelfarepayerNumber() {
        return welfarepayerNumber;
    }

    public void setWelfarepayerNumber(String welfarepayerNumber) {
        this.welfarepayerNumber = welfarepayerNumber;
    }

    public String getWelfarepayertheoryNumber() {
        return welfarepayertheoryNumber;
    }

    public void setWelfarepayertheoryNumber(String welfarepayertheoryNumber) {
        this.welfarepayertheoryNumber = welfarepayertheoryNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    /**
     * Organization, group, region and status are likewise passed as codes; this class does no
     * lookup or validation of any of them.
     */
    public String getEmpgroupNumber() {
        return empgroupNumber;
    }

    public void setEmpgroupNumber(String empgroupNumber) {
        this.empgroupNumber = empgroupNumber;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getManageregionNumber() {
        return manageregionNumber;
    }

    public void setManageregionNumber(String manageregionNumber) {
        this.manageregionNumber = manageregionNumber;
    }

    public String getSinsurstatus() {
        return sinsurstatus;
    }

    public void setSinsurstatus(String sinsurstatus) {
        this.sinsurstatus = sinsurstatus;
    }

    /**
     * bsed and bsled bound the file. Nothing here checks that the pair is in order or that either
     * date is present.
     */
    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    /**
     * Boolean wrapper, so null means no value was given, as distinct from false.
     */
    public Boolean getIsescrowstaff() {
        return isescrowstaff;
    }

    public void setIsescrowstaff(Boolean isescrowstaff) {
        this.isescrowstaff = isescrowstaff;
    }

    public String getFileComment() {
        return fileComment;
    }

    public void setFileComment(String fileComment) {
        this.fileComment = fileComment;
    }

    /**
     * The extension maps are stored and returned by reference without copying, and they start null
     * rather than empty, so check for null before iterating.
     */
    public Map<String, Object> getFileExtparams() {
        return fileExtparams;
    }

    public void setFileExtparams(Map<String, Object> fileExtparams) {
        this.fileExtparams = fileExtparams;
    }

    public String getRegistertypeNumber() {
        return registertypeNumber;
    }

    public void setRegistertypeNumber(String registertypeNumber) {
        this.registertypeNumber = registertypeNumber;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getSinsuraccount() {
        return sinsuraccount;
    }

    public void setSinsuraccount(String sinsuraccount) {
        this.sinsuraccount = sinsuraccount;
    }

    public String getHousingfundac() {
        return housingfundac;
    }

    public void setHousingfundac(String housingfundac) {
        this.housingfundac = housingfundac;
    }

    /**
     * bsedp and bsledp are the person's own dates, kept apart from the file's bsed and bsled. No
     * check ties one range to the other.
     */
    public Date getBsedp() {
        return bsedp;
    }

    public void setBsedp(Date bsedp) {
        this.bsedp = bsedp;
    }

    public Date getBsledp() {
        return bsledp;
    }

    public void setBsledp(Date bsledp) {
        this.bsledp = bsledp;
    }

    public String getPersonComment() {
        return personComment;
    }

    public void setPersonComment(String personComment) {
        this.personComment = personComment;
    }

    public Map<String, Object> getPersonExtparams() {
        return personExtparams;
    }

    public void setPersonExtparams(Map<String, Object> personExtparams) {
        this.personExtparams = personExtparams;
    }

    /**
     * baseStdParams carries data for a new setup, while stdParams and baseParams carry changes.
     * baseParams is a list, so several base changes can travel in one call, and all three start
     * null.
     */
    public Map<String, Object> getBaseStdParams() {
        return baseStdParams;
    }

    public void setBaseStdParams(Map<String, Object> baseStdParams) {
        this.baseStdParams = baseStdParams;
    }

    public Map<String, Object> getStdParams() {
        return stdParams;
    }

    public void setStdParams(Map<String, Object> stdParams) {
        this.stdParams = stdParams;
    }

    public List<Map<String, Object>> getBaseParams() {
        return baseParams;
    }

    public void setBaseParams(List<Map<String, Object>> baseParams) {
        this.baseParams = baseParams;
    }

    /**
     * reason and errorCode are outcome fields; errorCode is text here, unlike the int code in
     * FailSinSurFileBase.
     */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The three flags are primitive boolean and default to false. dealPerson and generateAudit
     * therefore read false unless the caller sets them, and stdOrBaseErr reads false until
     * something sets it to true.
     */
    public boolean isStdOrBaseErr() {
        return stdOrBaseErr;
    }

    public void setStdOrBaseErr(boolean stdOrBaseErr) {
        this.stdOrBaseErr = stdOrBaseErr;
    }

    public boolean isDealPerson() {
        return dealPerson;
    }

    public void setDealPerson(boolean dealPerson) {
        this.dealPerson = dealPerson;
    }

    public boolean isGenerateAudit() {
        return generateAudit;
    }

    public void setGenerateAudit(boolean generateAudit) {
        this.generateAudit = generateAudit;
    }
}
