/*
 * Serializable snapshot of one standard, with its bsed and bsled dates and one FileSinSurBaseVo
 * per welfare type, forming the top of a two-level snapshot. The map starts empty and its getter
 * returns it by reference, so callers fill it in place. Putting a second entry under the same
 * welfare type id replaces the first.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 档案参保标准快照：变更前的参保标准及各福利类别的参保基数
 */
public class FileSinSurStdVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sinSurStdId;

    private Date bsed;

    private Date bsled;

    /**
     * key：福利类别id
     */
    private Map<Long, FileSinSurBaseVo> fileSinSurBaseVos = new HashMap<>(16);

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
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

    public Map<Long, FileSinSurBaseVo> getFileSinSurBaseVos() {
        return fileSinSurBaseVos;
    }

    public void setFileSinSurBaseVos(Map<Long, FileSinSurBaseVo> fileSinSurBaseVos) {
        this.fileSinSurBaseVos = fileSinSurBaseVos;
    }
}
