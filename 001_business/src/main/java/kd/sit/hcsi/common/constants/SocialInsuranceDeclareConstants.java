package kd.sit.hcsi.common.constants;

/**
 * 社保申报常量
 */
public interface SocialInsuranceDeclareConstants {
}
