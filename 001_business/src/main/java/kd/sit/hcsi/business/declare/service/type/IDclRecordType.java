package kd.sit.hcsi.business.declare.service.type;

/**
 * <p>申报名单记录的生成方式：申报记录视图或申报名单视图</p>
 */
public interface IDclRecordType {

    /**
     * 生成（更新）申报名单记录
     */
    void generateRecord();
}
