/*
 * Both hooks receive an AfterInsuranceDataListEvent and return without touching it. A subclass can
 * override one hook to act at that point while the other stays a no-op.
 */
package kd.sit.hcsi.business.insurancedata.service;

import kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService;
import kd.sdk.sit.hcsi.common.events.insurancedata.AfterInsuranceDataListEvent;

/**
 * 社保数据同步扩展点的默认实现：不改变查询字段和结果
 */
public class InsuranceDataSynExtService implements IInsuranceDataSynExtService {

    @Override
    public void beforeBuildSelectFields(AfterInsuranceDataListEvent e) {
    }

    @Override
    public void afterInsuranceDataList(AfterInsuranceDataListEvent e) {
    }
}
