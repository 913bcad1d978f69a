/*
 * Stops an operation on file records whose person matches a query of hrpi_person rows with
 * datastatus "-1"; the message says the person's onboarding was revoked. validate collects the
 * person id of every record, runs one query, and adds an error naming the person and the current
 * operation to each matching record. The text depends on the entity key: hcsi_sinsurperson gets
 * the social insurance personnel wording.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @desc 社保档案-入职已撤销人员的操作校验器
 *
 */
public class SinsurFileAbandonValidator extends AbstractValidator {


    private static final Log LOGGER = LogFactory.getLog(SinsurFileAbandonValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Adds one id per record, with duplicates kept; the "in" filter needs no dedup.
        ArrayList<Long> personIdList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            personIdList.add((Long) dataEntity.getDataEntity().getLong("person.id"));
        }
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        QFilter idFilter = new QFilter("id", "in", personIdList);
        // Only persons with this status are returned, so personMap holds only the persons to
        // reject.
        idFilter.and("datastatus", "=", "-1");
        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,name,number", new QFilter[]{idFilter});
        // The merge function keeps the first row when an id repeats, since toMap would otherwise
        // throw on a duplicate key.
        Map<Long, DynamicObject> personMap = personObjs.stream().collect(Collectors.toMap(person -> person.getLong("id"), person -> person, (oldVal, newVal) -> oldVal));
        // Placeholders: {0} is the person name, {1} the number, {2} the operation name.
        String msg = ResManager.loadKDString("{0}（{1}）的入职已被撤销，不允许{2}档案。", "SinsurFileAbandonValidator_0", "sit-hcsi-opplugin", new Object[0]);
        if (SITStringUtils.equals(this.getEntityKey(), "hcsi_sinsurperson")) {
            msg = ResManager.loadKDString("{0}（{1}）的入职已被撤销，不允许{2}社保人员信息。", "SinsurFileAbandonValidator_1", "sit-hcsi-opplugin", new Object[0]);
        }
        String opName = this.getOperationName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            Long personId = fileDy.getLong("person.id");
            DynamicObject person = personMap.get(personId);
            // Null means the person was not in the filtered result, so the record passes.
            if (person != null) {
                this.addErrorMessage(dataEntity, MessageFormat.format(msg, person.getString("name"), person.getString("number"), opName));
            }
        }
    }

}
