package kd.sit.hcsi.common.constants;

/**
 * 社保档案常量
 */
public interface SinsurFileConstants {

    /**
     * 社保管理属地：中国（bd_country id）
     */
    long MANAGEREGION_CHN = 1000001L;
}
