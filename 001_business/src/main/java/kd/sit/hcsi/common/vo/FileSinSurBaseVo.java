/*
 * Serializable snapshot of one welfare type's insurance base data, held by FileSinSurStdVo in a
 * map keyed by welfare type id. Scalar fields start null, while the list and the extension map
 * start empty. Readers can therefore iterate both without a null check until a setter replaces
 * them.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 参保基数快照（按福利类别）：变更前的参保信息，供页面和保存操作比较
 */
public class FileSinSurBaseVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 参保基数id
     */
    private Long pkValue;

    private Long sinSurStdId;

    /**
     * Boolean rather than boolean, so null (never set) stays distinct from false.
     */
    private Boolean insured;

    private String description;

    private Date bsed;

    private Date bsled;

    private List<SinSurBaseVo> sinSurBases = new ArrayList<>(10);

    /**
     * 扩展字段
     */
    private Map<String, Object> attribute = new HashMap<>(16);

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
    }

    public Boolean getInsured() {
        return insured;
    }

    public void setInsured(Boolean insured) {
        this.insured = insured;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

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
     * Returns the live list, so adding to it changes this snapshot directly. setSinSurBases stores
     * the given reference without copying it, and it may store null.
     */
    public List<SinSurBaseVo> getSinSurBases() {
        return sinSurBases;
    }

    public void setSinSurBases(List<SinSurBaseVo> sinSurBases) {
        this.sinSurBases = sinSurBases;
    }

    /**
     * Like the list, the map is returned and stored by reference, so changes made through either
     * side are shared.
     */
    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, Object> attribute) {
        this.attribute = attribute;
    }
}
