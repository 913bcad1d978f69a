// Replacement of the SIT base library (kd.sit.sitbp): the calculation detail of one file version.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalSocialDetailDTO implements Serializable {
    private Long fileVId;

    public CalSocialDetailDTO(Long fileVId) {
        this.fileVId = fileVId;
    }

    public Long getFileVId() {
        return fileVId;
    }
}
