/*
 * Runs two save checks over the batch in order: a certificate and entry-status check on each
 * entity's person, then one check, driven by operation options, for an existing social insurance
 * person record. The first check reads major certificate numbers through a remote HR person
 * service and reads people with data status -1 from hrpi_person. Both of those reads are batch
 * queries keyed by person id. The second check runs only when the caller has set both the personId
 * and placeofwelfare options.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 保存时校验：人员入职是否已撤销、人员是否有证件号码、社保人员信息是否已更新
 */
public class SinsurFilePersonSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(SinsurFilePersonSaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //验证证件证号码是否存在
        this.validateAbandonOrCertificateNumber(dataEntities);
        // 验证社保人员信息是否已更新
        this.validateEmployeeAndPlaceOfWelfare(dataEntities);
    }


    /**
     * 验证证件证号码是否存在
     */
    private void validateAbandonOrCertificateNumber(ExtendedDataEntity[] dataEntities) {
        String msg = ResManager.loadKDString("人员无证件号码。", "SinsurFileSaveValidator_6", "sit-hcsi-opplugin");
        //获取人员id
        List<Long> personIds = new ArrayList<Long>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            personIds.add(dataEntities[i].getDataEntity().getLong("person.id"));
        }
        // 查询证件证号码
        String selectProps = "person.id,number,ismajor";
        QFilter qFilter = BaseDataHisHelper.getHisCurrFilter();
        String attachEntityName = "hrpi_percre";
        // Remote call with the person ids, the selected properties, the current-history filter and
        // the attachment entity name; the result is read as one map per certificate row.
        List<Map<String, Object>> pmList = (List<Map<String, Object>>) SITMServiceUtils.invokeHRMPService("hrpi",
                "IHRPIPersonService", "listBatchPropPersonAttachs", new Object[]{personIds, selectProps, qFilter, attachEntityName});
        //pm不为空并且有指定证件号码
        Map<Object, Object> pMap = null;
        if (!CollectionUtils.isEmpty(pmList)) {
            // Keeps only rows whose ismajor is true and maps person id to number; when a person
            // has several major rows, the later one wins.
            pMap = pmList.stream()
                    .filter(map -> (boolean) map.get("ismajor"))
                    .collect(Collectors.toMap(pm -> pm.get("person.id"), pm -> pm.get("number"), (k1, k2) -> k2));
        }
        //查询人员信息
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        QFilter idFilter = new QFilter("id", "in", personIds);
        idFilter.and("datastatus", "=", "-1");
        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,name,number", new QFilter[]{idFilter});
        // Lookup of the people found with status -1; a repeated id keeps the first row.
        Map<Long, DynamicObject> personMap = personObjs.stream().collect(Collectors.toMap(person -> person.getLong("id"), person -> person, (oldVal, newVal) -> oldVal));

        //数据状态为-1的人员视为入职已撤销
        String abandMsg = ResManager.loadKDString("{0}（{1}）的入职已被撤销，不允许{2}社保人员信息。", "SinsurFileAbandonValidator_1", "sit-hcsi-opplugin");
        String opName = this.getOperationName();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject fileDy = extendedDataEntity.getDataEntity();
            Long personId = fileDy.getLong("person.id");
            DynamicObject person = personMap.get(personId);
            // A revoked person gets a non-fatal error naming them and the operation, and the
            // certificate check is skipped for that entity, so a revoked person with no
            // certificate gets only the revocation message.
            if (person != null) {
                this.addErrorMessage(extendedDataEntity,
                        MessageFormat.format(abandMsg,
                                person.getString("name"),
                                person.getString("number"),
                                opName));
            } else if (null == pMap || !pMap.containsKey(personId)) {
                this.addFatalErrorMessage(extendedDataEntity, msg);
            }
        }
    }

    /**
     * Adds one fatal error, on the first entity only, when an enabled hcsi_sinsurperson row whose
     * status is not E already exists for the person and place of welfare given in the options.
     */
    private void validateEmployeeAndPlaceOfWelfare(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //获取传入的人员id
        String personId = (String) this.getOption().getVariableValue("personId", null);
        //获取传入的理论参保单位
        String placeOfWelfareId = (String) this.getOption().getVariableValue("placeofwelfare", null);
        //查询是否有key
        if (personId == null || placeOfWelfareId == null) {
            return;
        }
        //构造查询
        HRBaseServiceHelper salaryFileOrm = new HRBaseServiceHelper("hcsi_sinsurperson");
        // Both option values are parsed as longs; a non-numeric value throws NumberFormatException
        // here.
        QFilter employeeFilter = new QFilter("person", "=", Long.parseLong(personId));
        QFilter welfarePayerFilter = new QFilter("placeofwelfare", "=", Long.parseLong(placeOfWelfareId));
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The current-history condition is joined onto the person filter, so only current versions
        // are matched.
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);
        DynamicObject[] queryResult = salaryFileOrm.query("id,employee,employee.person.name,placeofwelfare,placeofwelfare.name",
                new QFilter[]{employeeFilter, welfarePayerFilter, enableFilter, statusFilter});
        if (queryResult == null || queryResult.length == 0) {
            return;
        }
        // 错误信息弹窗
        this.addFatalErrorMessage(dataEntities[0], ResManager.loadKDString("社保人员信息已更新。", "SinsurFileSaveValidator_3", "sit-hcsi-opplugin"));
    }


}
