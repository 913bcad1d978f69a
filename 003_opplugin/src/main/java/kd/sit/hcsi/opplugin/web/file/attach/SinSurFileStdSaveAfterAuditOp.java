/*
 * Turns saved insurance file standards into insurance base records after audit. A validator is
 * registered first. Inside the transaction, each entry row of every saved standard is built into a
 * base record and compared with the versions already stored for the same file: rows with no stored
 * version become new records that are saved at once, and the rest may become history-change
 * records. History-change records are collected in an instance list and submitted through a
 * separate saveafteraudit operation once the transaction finishes. That list is state shared
 * between beginOperationTransaction and afterExecuteOperationTransaction, so the first callback
 * must run before the second.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;
import kd.sit.hcsi.opplugin.validator.file.attach.SinSurFileStdSaveValidator;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 档案附件参保标准保存插件
 */
public class SinSurFileStdSaveAfterAuditOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdSaveAfterAuditOp.class);

    /**
     * Filled during beginOperationTransaction and read only in afterExecuteOperationTransaction.
     * Four paths add to it: changed entries, trailing copies after new records, gap copies before
     * a stored version, and copies for stored welfare types that the current standard lacks.
     */
    private List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);

    /**
     * Adds the save validator to this operation's validators.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 对各类数据的校验
        args.addValidator(new SinSurFileStdSaveValidator());
    }

    /**
     * 事务内根据原始数据生成参保基数的新增数据和历史变更数据
     *
     * @param args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Bound to the hcsi_sinsurbase entity; it creates the empty objects that every copied base
        // record starts from.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        DynamicObject[] dataEntities = args.getDataEntities();
        FileSinSurStdVo fileSinSurStdVo = null;

        boolean sinSurStdChange = false;

        // operateOption is the plugin's inherited option set. originalData is read only after
        // tryGetVariableValue confirms it exists, and it holds a JSON FileSinSurStdVo that records
        // the prior state per welfare type.
        if (operateOption.tryGetVariableValue("originalData", new RefObject<>())) {
            String variableValue = operateOption.getVariableValue("originalData");
            if (HRStringUtils.isNotEmpty(variableValue)) {
                fileSinSurStdVo = SerializationUtils.fromJsonString(variableValue, FileSinSurStdVo.class);
            }
        }

        // Any non-empty value sets the flag. The flag decides whether a changed record's end date
        // comes from the standard or from the stored version.
        if (operateOption.tryGetVariableValue("sinsurstdchange", new RefObject<>())) {
            String variableValue = operateOption.getVariableValue("sinsurstdchange");
            if (HRStringUtils.isNotEmpty(variableValue)) {
                sinSurStdChange = true;
            }
        }

        // Without the original data, no records are built, the instance list stays empty, and
        // afterExecuteOperationTransaction invokes nothing.
        if (fileSinSurStdVo == null) {
            LOGGER.error("变更时OP未获取到原始数据");
            return;
        }

        // Keyed by welfare type id; looked up for each entry so isChange can compare it with its
        // prior snapshot.
        Map<Long, FileSinSurBaseVo> fileSinSurBaseVos = fileSinSurStdVo.getFileSinSurBaseVos();
        List<DynamicObject> addNewSinSurBases = new ArrayList<>(10);
        List<DynamicObject> sinSurFiles = new ArrayList<>(dataEntities.length);

        // Counts the entry rows across all entities; this count sizes both id pools below.
        int sinSurBaseCount = 0;
        for (DynamicObject sinSurFileStd : dataEntities) {
            sinSurFiles.add(sinSurFileStd.getDynamicObject("sinsurfile"));
            DynamicObjectCollection dynamicObjectCollection = sinSurFileStd.getDynamicObjectCollection("entryentity");
            sinSurBaseCount += dynamicObjectCollection.size();
        }
        int sinSurBaseEntCount = 0;

        // Results are keyed by file number and split by a Boolean. The TRUE lists are only counted
        // to size the id pool, and the FALSE list is searched for the stored versions.
        Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFiles);
        for (Map.Entry<String, Map<Boolean, List<DynamicObject>>> sinSurFileBaseEntry : allSinSurFileBases.entrySet()) {
            sinSurBaseEntCount += sinSurFileBaseEntry.getValue().get(Boolean.TRUE).size();
        }

        // Entry ids are drawn in one batch of four times the stored plus new row count; for
        // example, 2 new rows and 3 stored give 20 ids. Each helper consumes one id per entry row
        // and returns the advanced index, so the index must be passed on in order so that no id is
        // handed out twice.
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", (sinSurBaseEntCount + sinSurBaseCount) * 4);
        int sinSurBaseEntIndex = 0;

        // One id from this pool is consumed for each entry row that has no stored version.
        long[] sinSurBaseIds = DB.genLongIds("t_hcsi_sinsurbase", sinSurBaseCount * 2);
        int sinSurBaseIndex = 0;

        for (DynamicObject sinSurFileStd : dataEntities) {

            DynamicObject sinSurFile = sinSurFileStd.getDynamicObject("sinsurfile");
            // Looked up by file number to match the query's keys.
            Map<Boolean, List<DynamicObject>> sinSurFileBaseMap = allSinSurFileBases.get(sinSurFile.getString("number"));
            List<DynamicObject> sinSurFileBases = sinSurFileBaseMap.get(Boolean.FALSE);

            DynamicObjectCollection dynamicObjectCollection = sinSurFileStd.getDynamicObjectCollection("entryentity");

            Map<Long, DynamicObject> welfareTypeSinSurBaseMaps = new HashMap<>(dynamicObjectCollection.size());
            List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());

            // Collects all welfare type ids first so the insurance items are fetched in one query
            // per standard.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
            }
            Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Records which welfare types this standard covers, so the later loop can find
                // stored types it lacks.
                welfareTypeSinSurBaseMaps.put(dynamicObject.getLong("welfaretypeid"), dynamicObject);

                DynamicObject sinSurBase = SinSurFileStdServiceHelper.createNewSinSurBase(hrBaseServiceHelper, sinSurFileStd, dynamicObject, insuranceItemMap);

                // Passes the new base record and the row's values, as a map, to the add-attribute
                // event.
                SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent = new SinSurFileBaseAddAttributeEvent(sinSurBase, HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject));
                SinSurFileStdServiceHelper.addAttribute(sinSurFileBaseAddAttributeEvent);

                Date sinSurBaseBsed = dynamicObject.getDate("entrybsed");
                Date sinSurBaseBsled = dynamicObject.getDate("entrybsled");

                // Finds the stored version of the same welfare type for this row's start date.
                // Null means none exists, so the row becomes a brand-new record.
                DynamicObject DBSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurBaseBsed, sinSurFileBases, dynamicObject.getLong("welfaretypeid"));

                if (DBSinSurBaseVersion == null) {
                    sinSurBaseEntIndex = setHisChangeSinSurBases(hrBaseServiceHelper, addNewSinSurBases, sinSurBaseEntIds, sinSurBaseEntIndex, sinSurBaseIds[sinSurBaseIndex++], sinSurBase, sinSurBaseBsled);
                    continue;
                }

                // May be null when the prior snapshot lacks this welfare type; isChange treats
                // that as changed.
                FileSinSurBaseVo fileSinSurBaseVo = fileSinSurBaseVos.get(sinSurBase.getLong("welfaretype.id"));
                // The changed-entry step runs before the gap step, and both draw from the same
                // entry id pool in that order.
                sinSurBaseEntIndex = getSinSurBaseEntIndex(sinSurStdChange, sinSurBaseEntIds, sinSurBaseEntIndex, sinSurFileStd, sinSurBase, DBSinSurBaseVersion, fileSinSurBaseVo);
                sinSurBaseEntIndex = getHisChangeSinSurBases(hrBaseServiceHelper, sinSurBaseEntIds, sinSurBaseEntIndex, sinSurBaseBsed, sinSurBaseBsled, DBSinSurBaseVersion);
            }

            // 数据库存在但是本次操作新增的标准不存在，提示
            Map<Long, List<DynamicObject>> DBWelfareTypeSinSurBaseMaps = sinSurFileBases.stream().collect(Collectors.groupingBy(sinSurFileBase -> sinSurFileBase.getLong("welfaretype.id")));

            // For each stored welfare type missing from this standard, the stored version for the
            // standard's start date must start on or before that date and be linked to a standard.
            // If so, a copy covering the standard's period is queued as uninsured, with no
            // standard, cleared values and an explanatory note.
            for (Map.Entry<Long, List<DynamicObject>> welfareTypeSinSurBaseEntry : DBWelfareTypeSinSurBaseMaps.entrySet()) {
                Long welfareTypeId = welfareTypeSinSurBaseEntry.getKey();
                if (!welfareTypeSinSurBaseMaps.containsKey(welfareTypeId)) {
                    DynamicObject DBSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurFileStd.getDate("bsed"), sinSurFileBases, welfareTypeId);
                    if (DBSinSurBaseVersion != null && DBSinSurBaseVersion.getDate("bsed").compareTo(sinSurFileStd.getDate("bsed")) <= 0 && DBSinSurBaseVersion.getDynamicObject("sinsurstd") != null) {
                        DynamicObject copySinSurBase = hrBaseServiceHelper.generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(DBSinSurBaseVersion, copySinSurBase);
                        // A null id makes the copy save as a new row, while the copied boid ties
                        // it to the stored record's business object.
                        copySinSurBase.set("id", null);
                        copySinSurBase.set("boid", DBSinSurBaseVersion.getLong("boid"));
                        copySinSurBase.set("bsed", sinSurFileStd.getDate("bsed"));
                        copySinSurBase.set("bsled", sinSurFileStd.getDate("bsled"));
                        copySinSurBase.set("insured", Boolean.FALSE);
                        copySinSurBase.set("sinsurstd", null);
                        copySinSurBase.set("sinsurfilestd", null);
                        copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种", "SinSurFileStdSaveValidator_0", "sit-hcsi-opplugin"));
                        DynamicObjectCollection copySinSurBaseEntries = copySinSurBase.getDynamicObjectCollection("entryentity");

                        // The copied rows get cleared values and fresh entry boids from the pool.
                        sinSurBaseEntIndex = setCopySinSurBaseEntry(sinSurBaseEntIds, sinSurBaseEntIndex, copySinSurBaseEntries);
                        hisChangeSinSurBases.add(copySinSurBase);
                    }
                }

            }
        }

        // New records are saved here, inside the transaction, in one call; history changes wait
        // until afterExecuteOperationTransaction.
        saveSinSurBase(addNewSinSurBases);
    }

    /**
     * Clears numvalue and assigns the next pool id as entryboid on each copied row. Returns the
     * index just past the last id used.
     */
    private int setCopySinSurBaseEntry(long[] sinSurBaseEntIds, int sinSurBaseEntIndex, DynamicObjectCollection copySinSurBaseEntries) {
        for (DynamicObject copySinSurBaseEntry : copySinSurBaseEntries) {
            copySinSurBaseEntry.set("numvalue", null);
            copySinSurBaseEntry.set("entryboid", sinSurBaseEntIds[sinSurBaseEntIndex++]);
        }
        return sinSurBaseEntIndex;
    }

    /**
     * Gives the new record its preallocated id and queues it for the in-transaction save. When its
     * end date is not the open-ended date from generateBsledDate, a follow-on copy is queued. If
     * the record ends on day D, the copy runs from D+1 to the open-ended date, is marked
     * uninsured, has no standard, and takes the new record's id as its boid.
     */
    private int setHisChangeSinSurBases(HRBaseServiceHelper hrBaseServiceHelper, List<DynamicObject> addNewSinSurBases, long[] sinSurBaseEntIds, int sinSurBaseEntIndex, long sinSurBaseId, DynamicObject sinSurBase, Date sinSurBaseBsled) {
        sinSurBase.set("id", sinSurBaseId);
        addNewSinSurBases.add(sinSurBase);
        if (sinSurBaseBsled.compareTo(SinSurFileStdServiceHelper.generateBsledDate()) != 0) {
            DynamicObject copySinSurBase = hrBaseServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
            copySinSurBase.set("id", null);
            copySinSurBase.set("boid", sinSurBase.getLong("id"));
            copySinSurBase.set("bsed", SITDateTimeUtils.addDay(sinSurBaseBsled, 1L));
            copySinSurBase.set("bsled", SinSurFileStdServiceHelper.generateBsledDate());
            copySinSurBase.set("insured", Boolean.FALSE);
            copySinSurBase.set("sinsurstd", null);
            copySinSurBase.set("sinsurfilestd", null);
            copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种", "SinSurFileStdSaveValidator_0", "sit-hcsi-opplugin"));
            DynamicObjectCollection copySinSurBaseEntries = copySinSurBase.getDynamicObjectCollection("entryentity");
            for (DynamicObject copySinSurBaseEntry : copySinSurBaseEntries) {
                copySinSurBaseEntry.set("numvalue", null);
                copySinSurBaseEntry.set("entryboid", sinSurBaseEntIds[sinSurBaseEntIndex++]);
            }
            hisChangeSinSurBases.add(copySinSurBase);
        }
        return sinSurBaseEntIndex;
    }

    /**
     * Fills the gap between a new period and a later stored version. It does so only when the new
     * period starts before the stored one, is not open-ended, does not share the stored end date,
     * and is not directly adjacent. Example: the new period ends on day 10 and the stored version
     * starts on day 20, so an uninsured copy of the stored version covers days 11 to 19.
     */
    private int getHisChangeSinSurBases(HRBaseServiceHelper hrBaseServiceHelper, long[] sinSurBaseEntIds, int sinSurBaseEntIndex, Date sinSurBaseBsed, Date sinSurBaseBsled, DynamicObject DBSinSurBaseVersion) {
        if (sinSurBaseBsed.compareTo(DBSinSurBaseVersion.getDate("bsed")) < 0
                && sinSurBaseBsled.compareTo(SinSurFileStdServiceHelper.generateBsledDate()) != 0
                && sinSurBaseBsled.compareTo(DBSinSurBaseVersion.getDate("bsled")) != 0
                && SITDateTimeUtils.addDay(sinSurBaseBsled, 1L).compareTo(DBSinSurBaseVersion.getDate("bsed")) != 0) {
            DynamicObject copySinSurBase = hrBaseServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(DBSinSurBaseVersion, copySinSurBase);
            copySinSurBase.set("id", null);
            copySinSurBase.set("boid", DBSinSurBaseVersion.getLong("boid"));
            copySinSurBase.set("bsed", SITDateTimeUtils.addDay(sinSurBaseBsled, 1L));
            copySinSurBase.set("bsled", SITDateTimeUtils.addDay(DBSinSurBaseVersion.getDate("bsed"), -1L));
            copySinSurBase.set("insured", Boolean.FALSE);
            copySinSurBase.set("sinsurstd", null);
            copySinSurBase.set("sinsurfilestd", null);
            copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种", "SinSurFileStdSaveValidator_0", "sit-hcsi-opplugin"));
            DynamicObjectCollection copySinSurBaseEntries = copySinSurBase.getDynamicObjectCollection("entryentity");
            sinSurBaseEntIndex = setCopySinSurBaseEntry(sinSurBaseEntIds, sinSurBaseEntIndex, copySinSurBaseEntries);
            hisChangeSinSurBases.add(copySinSurBase);
        }
        return sinSurBaseEntIndex;
    }

    /**
     * Acts only when isChange reports a difference. It then gives each entry row a fresh
     * entryboid, takes its end date from the standard if the change flag is set and otherwise from
     * the stored version, and takes the stored boid so that saveafteraudit handles it as a new
     * version of the existing record.
     */
    private int getSinSurBaseEntIndex(boolean sinSurStdChange, long[] sinSurBaseEntIds, int sinSurBaseEntIndex, DynamicObject sinSurFileStd, DynamicObject sinSurBase, DynamicObject DBSinSurBaseVersion, FileSinSurBaseVo fileSinSurBaseVo) {
        if (isChange(sinSurBase, fileSinSurBaseVo)) {
            DynamicObjectCollection entry = sinSurBase.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entry) {
                object.set("entryboid", sinSurBaseEntIds[sinSurBaseEntIndex]);
                sinSurBaseEntIndex++;
            }
            if (sinSurStdChange) {
                sinSurBase.set("bsled", sinSurFileStd.getDate("bsled"));
            } else {
                sinSurBase.set("bsled", DBSinSurBaseVersion.getDate("bsled"));
            }
            sinSurBase.set("boid", DBSinSurBaseVersion.getLong("boid"));
            hisChangeSinSurBases.add(sinSurBase);
        }
        return sinSurBaseEntIndex;
    }

    /**
     * Submits everything collected during the transaction in a single saveafteraudit call.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {

        hisChangeSinSurBase(hisChangeSinSurBases);
    }

    /**
     * Returns true when there is no snapshot or any header field differs: standard id, insured
     * flag, start date, end date or description. When the header matches, each snapshot row is
     * compared with the entry rows that share its insurance property, and any differing numvalue
     * string returns true. Otherwise the result is the flag of the history-change event built from
     * the snapshot's attributes.
     */
    private boolean isChange(DynamicObject sinSurBase, FileSinSurBaseVo fileSinSurBaseVo) {
        if (fileSinSurBaseVo == null) {
            return true;
        }
        if (fileSinSurBaseVo.getSinSurStdId().equals(sinSurBase.getLong("sinsurstd.id"))
                && fileSinSurBaseVo.getInsured().booleanValue() == sinSurBase.getBoolean("insured")
                && fileSinSurBaseVo.getBsed().equals(sinSurBase.getDate("bsed"))
                && fileSinSurBaseVo.getBsled().equals(sinSurBase.getDate("bsled"))
                && HRStringUtils.equals(fileSinSurBaseVo.getDescription(), sinSurBase.getString("description"))) {

            List<SinSurBaseVo> sinSurBases = fileSinSurBaseVo.getSinSurBases();
            DynamicObjectCollection entry = sinSurBase.getDynamicObjectCollection("entryentity");

            for (SinSurBaseVo sinSurBaseVersion : sinSurBases) {
                for (DynamicObject dynamicObject : entry) {
                    if (dynamicObject.getLong("insuranceprop") == sinSurBaseVersion.getInsurancePropId().longValue() && !sinSurBaseVersion.getNumValue().equals(dynamicObject.getString("numvalue"))) {
                        return true;
                    }
                }
            }
            SinSurFileBaseHisChangeEvent sinSurFileBaseHisChangeEvent = new SinSurFileBaseHisChangeEvent(sinSurBase, fileSinSurBaseVo.getAttribute());
            SinSurFileStdServiceHelper.isChange(sinSurFileBaseHisChangeEvent);
            return sinSurFileBaseHisChangeEvent.isFlag();
        }
        return true;
    }

    /**
     * 历史操作提交
     *
     * @param hisChangeSinSurBases 参保基础档案
     */
    private void hisChangeSinSurBase(List<DynamicObject> hisChangeSinSurBases) {
        // An empty list invokes no operation.
        if (hisChangeSinSurBases.size() <= 0) {
            return;
        }
        DynamicObject[] arraySinSurBase = new DynamicObject[hisChangeSinSurBases.size()];
        hisChangeSinSurBase(hisChangeSinSurBases.toArray(arraySinSurBase));
    }

    /**
     * 历史操作提交
     *
     * @param dynamicObjects 参保基础档案
     */
    private void hisChangeSinSurBase(DynamicObject[] dynamicObjects) {
        // Runs saveafteraudit with fresh options. A null or failed result is logged and raised as
        // a KDBizException that carries the result message.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        OperationResult result = opImpl.invokeOperation("saveafteraudit", dynamicObjects, operateOption);
        if (result == null || !result.isSuccess()) {
            LOGGER.error("saveafteraudit failed: {}", result == null ? null : result.getMessage());
            throw new KDBizException(result == null ? "saveafteraudit failed" : result.getMessage());
        }
    }

    /**
     * 参保基础档案新增保存
     *
     * @param addNewSinSurBases 参保基础档案
     */
    private void saveSinSurBase(List<DynamicObject> addNewSinSurBases) {
        if (addNewSinSurBases.size() <= 0) {
            return;
        }
        DynamicObject[] arraySinSurBase = new DynamicObject[addNewSinSurBases.size()];
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // Passes status C to the save operation as an option variable.
        operateOption.setVariableValue("status", "C");
        // A null or failed result raises a KDBizException inside the transaction.
        OperationResult result = opImpl.invokeOperation("save", addNewSinSurBases.toArray(arraySinSurBase), operateOption);
        if (result == null || !result.isSuccess()) {
            throw new KDBizException(result == null ? "save failed" : result.getMessage());
        }
    }

}
