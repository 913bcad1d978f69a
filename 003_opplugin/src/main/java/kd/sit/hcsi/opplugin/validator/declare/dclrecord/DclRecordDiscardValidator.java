/*
 * Validates the discard operation on declaration records. A record is rejected if it has already
 * been discarded, if it is locked, or if it has any declaration persons whose status is not "C".
 * The first two checks work from the entity's own fields, and only records that pass them are
 * counted in one query. Errors go through DclAbstractValidator, so each one is labelled with the
 * record's name.
 */
package kd.sit.hcsi.opplugin.validator.declare.dclrecord;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.DclAbstractValidator;

/**
 * 社保申报_主表操作“弃缴”校验
 *
 */
public class DclRecordDiscardValidator extends DclAbstractValidator implements SocialInsuranceDeclareConstants {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }

        // 申报记录弃缴：
        // 1、校验锁定状态/弃缴状态必须为“未锁定”，添加错误信息为：“锁定状态不为未锁定的申报记录不能做弃缴操作。“
        // 2、校验是否存在明细数据，添加错误信息为：“已存在明细数据的申报记录不能做弃缴操作。”
        Set<Long> dclRecordIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // "D" is tested before the lock, so a record that is both discarded and locked gets only
        // the repeat-discard error. Only records that pass both tests are added to dclRecordIds.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 弃缴状态校验, 以防重复弃缴
            if ("D".equals(dataEntity.getString("dclstatus"))) {
                this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_RECORD_DISCARD_CHECKED_ERROR_3.getErrInfo());
            } else if ("1".equals(dataEntity.getString("lockstatus"))) {
                this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_RECORD_DISCARD_CHECKED_ERROR_1.getErrInfo());
            } else {
                dclRecordIds.add(dataEntity.getLong("id"));
            }
        }
        // Records that failed the first loop are not in the map, so get() returns null for them
        // and they receive no second error.
        Map<Long/*申报记录ID*/, Integer/*申报人员个数*/> dclRecordIdCountMap =  this.queryDclPerson(dclRecordIds);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long dclRecordId = dataEntity.getLong("id");
            Integer integer = dclRecordIdCountMap.get(dclRecordId);
            if (integer != null && integer > 0) {
                this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_RECORD_DISCARD_CHECKED_ERROR_2.getErrInfo());
            }
        }
    }

    /**
     * 获取每个申报记录ID下申报状态不为C的申报人员总数
     * Map<申报记录ID,申报人员总数>
     */
    private Map<Long, Integer> queryDclPerson(Set<Long> dclRecordIds) {
        // Every id starts at 0, so a record with no matching persons still has an entry.
        Map<Long,Integer> recordMap = Maps.newHashMapWithExpectedSize(dclRecordIds.size()) ;
        for (Long dclRecordId : dclRecordIds) {
            recordMap.put(dclRecordId, 0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclperson");
        QFilter qFilter = new QFilter("dclrecord", "in", dclRecordIds);
        // 只统计申报状态不为C的申报人员
        qFilter.and("dclstatus", "!=", "C");
        // One query fetches the matching persons of all the records; the in filter limits it to
        // the given ids and the != filter leaves out rows in status "C".
        DynamicObject[] dclPersonDys = helper.queryOriginalArray("id,dclrecord.id", qFilter.toArray());
        if (dclPersonDys != null && dclPersonDys.length > 0) {
            for (DynamicObject dclPersonDy : dclPersonDys) {
                long dclRecordId = dclPersonDy.getLong("dclrecord.id");
                Integer integer = recordMap.get(dclRecordId);
                // A row is counted only if its id was seeded. For example, a record whose persons
                // have statuses A, C and B ends with a count of 2.
                if (integer != null) {
                    recordMap.put(dclRecordId, integer+1);
                }
            }
        }
        return recordMap;
    }

}
