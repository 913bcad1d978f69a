/*
 * Serializable holder with no logic beyond getters and setters. It carries the three values listed
 * in its field comments from one page request to the next. Nothing here checks the values, so
 * callers must handle null IDs and statuses themselves.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;

/**
 * <p>申报名单页面缓存信息：当前申报记录的ID、申报状态和申报展示方案版本</p>
 */
public class DclPersonCacheDTO implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 申报记录ID
     */
    private Long dclRecordId;

    /**
     * 申报展示方案版本ID
     */
    private Long dclDisplayScmVId;

    /**
     * 申报记录的申报状态，D为已废弃
     */
    private String dclStatus;

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public Long getDclDisplayScmVId() {
        return dclDisplayScmVId;
    }

    public void setDclDisplayScmVId(Long dclDisplayScmVId) {
        this.dclDisplayScmVId = dclDisplayScmVId;
    }

    public String getDclStatus() {
        return dclStatus;
    }

    public void setDclStatus(String dclStatus) {
        this.dclStatus = dclStatus;
    }
}
