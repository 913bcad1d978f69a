/*
 * Save operation plugin for social-insurance file ledger records. It registers a save validator.
 * Inside the operation transaction it assigns ids to new ledgers and builds one hcsi_sinsurbase
 * record per entry row of every ledger, letting an extension hook fill extra fields. It then
 * deletes the base records linked to ledgers that already existed and saves all rebuilt records
 * through a nested "save" operation, throwing a business exception if that save fails.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.attach.SinSurFileStdSaveValidator;

/**
 * 社保档案台账保存
 */
public class SinSurFileStdSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinSurFileStdSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        DynamicObject[] dataEntities = args.getDataEntities();
        List<DynamicObject> addNewSinSurBases = new ArrayList<>(10);

        List<Long> sinSurStdIds = new ArrayList<>(dataEntities.length);
        // Ids are reserved for every entity, but only new ones (id 0) consume them. The index
        // therefore never exceeds the array length: with 3 entities of which 1 is new, only ids[0]
        // is used.
        long[] ids = DB.genLongIds("hcsi_sinsurfilestd", dataEntities.length);
        int index = 0;
        for (DynamicObject dataEntity : dataEntities) {
            long pkValue = dataEntity.getLong("id");
            if (pkValue == 0) {
                // 新增的社保台账生成id
                long id = ids[index];
                dataEntity.set("id", id);
                // A new ledger gets the same value for both id and boid.
                dataEntity.set("boid", id);
                index++;
            } else {
                // Only ledgers that already existed are collected, because only they can have base
                // records from an earlier save.
                sinSurStdIds.add(pkValue);
            }


            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(
                    "entryentity");
            List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
            }

            // 查询该福利类别下的所有险种
            Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(
                    welfareTypeIds);

            // Each entry row becomes its own base record, built from the ledger, the row and the
            // insurance items looked up for the batch's welfare types.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject sinSurBase = SinSurFileStdServiceHelper.createNewSinSurBase(hrBaseServiceHelper,
                        dataEntity, dynamicObject, insuranceItemMap);

                // 触发钩子扩展 给扩展字段附值
                SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent = new SinSurFileBaseAddAttributeEvent(
                        sinSurBase, HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject));
                // The hook receives the new base record and the entry row as a map, so extensions
                // can set fields before the record is queued.
                SinSurFileStdServiceHelper.addAttribute(sinSurFileBaseAddAttributeEvent);
                addNewSinSurBases.add(sinSurBase);
            }
        }
        // 保存前先删除
        deleteSinSurBases(sinSurStdIds);
        // Deletion runs first, so existing ledgers have their old base records replaced rather
        // than duplicated.
        saveSinSurBases(addNewSinSurBases);
    }

    private void saveSinSurBases(List<DynamicObject> addNewSinSurBases) {
        DynamicObject[] arraySinSurBase = new DynamicObject[addNewSinSurBases.size()];
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The caller's "status" option variable is passed on to the nested save, or null if the
        // caller did not set it.
        operateOption.setVariableValue("status", getOption().getVariableValue("status", null));
        OperationResult result = opImpl.invokeOperation("save", addNewSinSurBases.toArray(arraySinSurBase),
                operateOption);
        if (result == null || !result.isSuccess()) {
            // A null result yields an empty message rather than a NullPointerException.
            throw new KDBizException(result == null ? "" : result.getMessage());
        }
    }

    /**
     * 删除社保档案台账关联的社保档案
     */
    private void deleteSinSurBases(List<Long> sinSurStdIds) {
        // With no existing ledgers, for example a batch of only new ones, nothing is deleted and
        // no empty "in" filter is built.
        if (sinSurStdIds == null || sinSurStdIds.size() <= 0) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // Matches every base record whose sinsurfilestd field holds one of the given ledger ids.
        QFilter sinSurBaseIdFilter = new QFilter("sinsurfilestd", "in", sinSurStdIds);

        hrBaseServiceHelper.deleteByFilter(new QFilter[]{sinSurBaseIdFilter});
    }
}
