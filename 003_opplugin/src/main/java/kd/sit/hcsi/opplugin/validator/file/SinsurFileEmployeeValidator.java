/*
 * Rejects saving a new social insurance file whose employee has no qualifying primary position
 * relation. It gathers the batch's employee ids and loads their primary, current-version,
 * valid-status rows from hrpi_empposorgrel in one query. It then groups those rows by employee and
 * checks each entity against its own group, adding a fatal error when none qualifies.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileEmployeeValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Runs only for the save or donothing_savevalidator operation keys, and only when the
        // first entity was not loaded from the database; that one entity decides for the whole
        // batch.
        if(dataEntities.length > 0 && (SITStringUtils.equals(this.getOperateKey(),"save") || SITStringUtils.equals(this.getOperateKey(),"donothing_savevalidator")) && !dataEntities[0].getDataEntity().getDataEntityState().getFromDatabase()){
            // A set, so an employee shared by several entities is queried once.
            Set<Long> employeeIds = Arrays.stream(dataEntities).map(o->{
                return o.getDataEntity().getLong("employee.id");
            }).collect(Collectors.toSet());

            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empposorgrel");
            QFilter qFilter = new QFilter("employee.id","in",employeeIds);
            qFilter.and("isprimary","=","1");
            qFilter.and("iscurrentversion","=","1");
            qFilter.and("datastatus","in",SITHisBaseConstants.getValidStatus());

            DynamicObjectCollection empposorgrelColl = helper.queryOriginalCollection("employee.id,businessstatus,islatestrecord",qFilter.toArray());

            // Employees with no matching rows get no key, so the lookup below returns null for
            // them and they fail the check.
            Map<Long, List<DynamicObject>> empposorgrelMap = empposorgrelColl.stream().collect(Collectors.groupingBy(o -> {
                return o.getLong("employee.id");
            }));

            for(ExtendedDataEntity dataEntity : dataEntities){
                long employeeId = dataEntity.getDataEntity().getLong("employee.id");
                List<DynamicObject> empposorgrels = empposorgrelMap.get(employeeId);
                boolean hasPrimaryRel = false;
                if(!(empposorgrels == null)){
                    for(DynamicObject empposorgrel : empposorgrels){
                        String businessstatus = empposorgrel.getString("businessstatus");
                        boolean islatestrecord = empposorgrel.getBoolean("islatestrecord");
                        // A row qualifies when businessstatus is 1, or when it is 2 and the row is
                        // also the latest record; one qualifying row is enough, so the loop stops
                        // there.
                        if(SITStringUtils.equals(businessstatus, "1") || (islatestrecord && SITStringUtils.equals(businessstatus, "2"))){
                            hasPrimaryRel = true;
                            break;
                        }
                    }
                }
                if(!hasPrimaryRel){
                    this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("人员无主任职，请检查人员信息。", "SinsurFileEmployeeValidator_1", "sit-hcsi-opplugin", new Object[0]));
                }
            }

        }
    }
}
