/*
 * Bean with a public no-arg constructor and getter/setter pairs, the shape JSON mappers need to
 * rebuild it from the stored text.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Set;

/**
 * 发起计算的上次选择（社保期间、参保单位、险种），以 JSON 存于用户设置 "LaunchCalculatePluginLastSelection"
 */
public class LaunchCalculateVo implements Serializable {

    /**
     * A fixed UID keeps Java-serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = -3260528466231829914L;

    private Long periodId;

    private Set<Long> welfarePayers;

    private Set<Long> welfareTypes;

    public LaunchCalculateVo() {
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * All three fields start null, not empty, so code reading an old or partial selection must
     * handle a missing set.
     */
    public Set<Long> getWelfarePayers() {
        return welfarePayers;
    }

    public void setWelfarePayers(Set<Long> welfarePayers) {
        this.welfarePayers = welfarePayers;
    }

    public Set<Long> getWelfareTypes() {
        return welfareTypes;
    }

    public void setWelfareTypes(Set<Long> welfareTypes) {
        this.welfareTypes = welfareTypes;
    }
}
