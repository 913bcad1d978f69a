/*
 * Imports social-insurance files and their per-person insurance records in batches. Spreadsheet
 * rows are turned into entity objects under permission filters, checked for duplicates, and sorted
 * into three kinds of queue: new records, stored records changed in place, and new versions of
 * audited records. The queues are then run through operation validators and saved in one
 * transaction. A row counts as failed once its row index has an entry in the logger's log cache,
 * so each stage logs errors and a later filter drops those rows. The instance-level queues and
 * id-to-row maps are cleared at the start of each save call, filled by dealFile and dealPerson,
 * pruned after validation and used by doSaveAll.
 */
package kd.sit.hcsi.formplugin.web.file;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;
import kd.sit.hcsi.business.file.ImportDataConvert2DyObjHelper;
import kd.sit.hcsi.business.file.ImportRowEntity;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 社保档案批量引入插件
 */
public class SinsurFileBatchImportPlugin extends HisBatchImportPlugin implements SinsurFileConstants {
    private static final Log LOG = LogFactory.getLog(SinsurFileBatchImportPlugin.class);

    /**
     * The file helper queries stored files by number and creates the empty file objects that
     * getFileDy fills; the person helper loads stored person records and creates blank ones.
     */
    private final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
    private final HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");

    /**
     * Person queues. Save holds new records whose ids were preallocated, Modify holds loaded
     * stored records updated in place (status A), and Audit holds new-version objects built for
     * stored records in status C.
     */
    private final List<DynamicObject> personWaitSave = new ArrayList<>(10);
    private final List<DynamicObject> personWaitModify = new ArrayList<>(10);
    private final List<DynamicObject> personWaitAudit = new ArrayList<>(10);

    /**
     * File queues, split the same way as the person queues. Each save call starts by clearing
     * them.
     */
    private final List<DynamicObject> fileWaitSave = new ArrayList<>(10);
    private final List<DynamicObject> fileWaitModify = new ArrayList<>(10);
    private final List<DynamicObject> fileWaitAudit = new ArrayList<>(10);

    /**
     * Maps an entity id to the spreadsheet row it came from, so operation results keyed by primary
     * key can be logged against row indexes. Entries are removed together with their queued
     * objects in clearWaitList.
     */
    private final Map<Long, ImportRowEntity> fileMap = new HashMap<>(16);
    private final Map<Long, ImportRowEntity> personMap = new HashMap<>(16);

    /**
     * Property keys that the generic field-copy loops skip. These are either copied explicitly
     * under another name, are identity links, or are system and history bookkeeping the stored
     * record must keep. The set is static, so every instance shares it.
     */
    private static Set<String> areadydealProps = new HashSet<>(16);

    // 行政区划缓存，最多保留1000条
    private final Map<String, Object> cachedAdminDivision = new LinkedHashMap<String, Object>(100, 0.75F, true) {
        private static final long serialVersionUID = 1L;

        // The map is access-ordered (third constructor argument true), so the entry dropped here
        // is the least recently used one. For example, inserting a 1001st distinct key makes
        // size() 1001, which is over 1000, so the eldest entry is evicted and the size returns to
        // 1000.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> pEldest) {
            return size() > 1000;
        }

        // Only delegates to LinkedHashMap.
        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(key);
        }
    };

    static {
        // Person-entry fields. getPersonDyFromImpDy and copyPersonData set these explicitly, with
        // commentp and bsedp mapped to comment and bsed.
        areadydealProps.add("registertype");
        areadydealProps.add("category");
        areadydealProps.add("sinsuraccount");
        areadydealProps.add("housingfundac");
        areadydealProps.add("commentp");
        areadydealProps.add("bsedp");

        // Links to the employee and person, which come from the stored record or from employee
        // matching rather than from the generic copy.
        areadydealProps.add("employee");
        areadydealProps.add("person");
        areadydealProps.add("personindexid");

        areadydealProps.add("name");
        areadydealProps.add("number");
        areadydealProps.add("status");

        // Audit, history-version and effective-date bookkeeping. Skipping these keeps the stored
        // record's versioning intact when spreadsheet values are copied over it.
        areadydealProps.add("creator");
        areadydealProps.add("modifier");
        areadydealProps.add("enable");
        areadydealProps.add("createtime");
        areadydealProps.add("modifytime");
        areadydealProps.add("masterid");
        areadydealProps.add("index");
        areadydealProps.add("issyspreset");
        areadydealProps.add("disabler");
        areadydealProps.add("disabledate");
        areadydealProps.add("boid");
        areadydealProps.add("iscurrentversion");
        areadydealProps.add("datastatus");
        areadydealProps.add("sourcevid");
        areadydealProps.add("firstbsed");
        areadydealProps.add("changebsed");
        areadydealProps.add("bred");
        areadydealProps.add("brled");
        areadydealProps.add("brfd");
        areadydealProps.add("ismodify");
        areadydealProps.add("bsled");
        areadydealProps.add("bsed");
        areadydealProps.add("changedescription");
        areadydealProps.add("hisversion");
    }

    /**
     * Rows are matched to stored files by file number, which is also the key dealFile uses.
     */
    @Override
    public String getDefaultKeyFields() {
        return "number";
    }

    public String getDefaultImportType() {
        return "new";
    }

    @Override
    protected int getBatchImportSize() {
        // Each call to save receives at most this many rows, and the id preallocation in dealFile
        // and dealPerson is sized to that batch.
        return 500;
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Offers two key choices: file number, and person plus place of welfare. The second is the
        // same combination dealPerson uses to find stored person records.
        List<ComboItem> items = new ArrayList<>();

        LocaleString name = ResManager.getLocaleString("档案编号", "SinsurFileImportStartPlugin_0", "sit-hcsi-formplugin");
        items.add(new ComboItem(name, "number"));

        LocaleString number = ResManager.getLocaleString("人员+参保地", "SinsurFileImportStartPlugin_1", "sit-hcsi-formplugin");
        items.add(new ComboItem(number, "placeofwelfare"));

        return items;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // Passes the administrative-division cache so lookups are reused across batches of the
        // same import.
        ImportHelper.invalidBill(billDatas, logger, cachedAdminDivision);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The queues and maps are instance fields reused between batches. Without this clear,
        // objects from the previous batch would be validated and saved again.
        clearData();

        // 分批处理
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        // Each stage treats any row index present in the log cache as failed. A fresh cache makes
        // those checks see only this batch's errors, and the original cache is restored
        // afterwards.
        Map<Integer, List<ImportLogger.ImportLog>> logCacheBatch = new HashMap<>(10000);
        logger.setLogCache(logCacheBatch);

        String mainEntityType = this.mainEntityType.getName();
        LOG.info("Trace by Robin: save by person {}", mainEntityType);
        // Entity names other than these three do no processing, but the logs are still merged and
        // the row total is still recorded.
        switch (mainEntityType) {
            case ("hcsi_sinsurfile_imp"): {
                // Combined import: files and their person entries are processed, and file numbers
                // not yet stored become new files.
                doSaveFileAndPerson(rowdatas, logger, true);
                break;
            }
            case ("hcsi_sinsurfile"): {
                // File-only import: person entries are ignored, and dealFile rejects numbers that
                // are not already stored.
                doSaveFileAndPerson(rowdatas, logger, false);
                break;
            }
            case ("hcsi_sinsurperson"): {
                doSavePerson(rowdatas, logger);
                break;
            }
        }

        // Merges this batch's errors back into the original cache so entries from earlier batches
        // are kept.
        logCache.putAll(logCacheBatch);
        logger.setLogCache(logCache);
        logger.signTotalRow(rowdatas.size());
        return null;
    }

    /**
     * 服务端权限过滤
     *
     * @return map
     */
    private Map<String, QFilter> getPermissionFilterMap() {
        // Builds filters keyed by base-data entity name (bos_org, sitbs_welfarepayer,
        // hbss_empgroup), which assembleImportData uses to limit which referenced records a row
        // may point to. A user with all-org permission gets only the app-level work-group filter.
        Map<String, QFilter> permissionFilterMap = new HashMap<>(16);
        Long userId = RequestContext.get().getCurrUserId();

        HasPermOrgResult orgResult = SITPermissionServiceHelper.getPermOrgs("2AXKDRPJUQ77", "hcsi_sinsurfile", "47156aff000000ac");
        if (!orgResult.hasAllOrgPerm()) {
            // 有权限的组织范围
            QFilter orgFilter = new QFilter("id", "in", orgResult.getHasPermOrgs());
            permissionFilterMap.put("bos_org", orgFilter);

            // 有权限的服务客户
            Set<Long> welfarepayerIds = SITPermissionServiceHelper.getWelfarePayerSetByPermItem(userId, "2AXKDRPJUQ77", "hcsi_sinsurfile", "47156aff000000ac");
            // When no welfare payers are returned, no welfare-payer filter is added and that
            // reference is left unrestricted by this map.
            if (!CollectionUtils.isEmpty(welfarepayerIds)) {
                QFilter welfarepayerFilter = new QFilter("id", "in", welfarepayerIds);
                permissionFilterMap.put("sitbs_welfarepayer", welfarepayerFilter);
            }

            // 有权限的工作组
            Set<Long> empgoupIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("hcsi", "hcsi_sinsurfile", "47156aff000000ac");
            if (!CollectionUtils.isEmpty(empgoupIds)) {
                QFilter empgoupFilter = new QFilter("id", "in", empgoupIds);
                permissionFilterMap.put("hbss_empgroup", empgoupFilter);
            }
        }
        // 有套件权限的工作组
        List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
        QFilter empgoupFilterAll = new QFilter("id", "in", empgoupIds);
        QFilter empgoupFilter = permissionFilterMap.get("hbss_empgroup");
        if (empgoupFilter == null) {
            permissionFilterMap.put("hbss_empgroup", empgoupFilterAll);
        } else {
            empgoupFilter.and(empgoupFilterAll);
        }
        return permissionFilterMap;
    }

    /**
     * 清理临时变量
     */
    private void clearData() {
        fileWaitSave.clear();
        fileWaitModify.clear();
        fileWaitAudit.clear();
        fileMap.clear();
        personWaitSave.clear();
        personWaitModify.clear();
        personWaitAudit.clear();
        personMap.clear();
    }

    /**
     * 社保人员
     *
     * @param rowdatas
     * @param logger
     */
    private ApiResult doSavePerson(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Converts the rows and assembles entity objects. Conversion problems are logged per row
        // here, and those rows are dropped later by filterImportableData.
        List<ImportRowEntity> rowInfoList = transferToImportRowEntity(rowdatas, logger);

        List<String> empNumbers = new ArrayList<>(rowInfoList.size());
        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            JSONObject employee = data.getJSONObject("employee");
            // Rows without an employee are skipped here and reported as unmatched in the second
            // loop.
            if (employee == null) {
                continue;
            }

            String empNumber = employee.getString("empnumber");
            empNumbers.add(empNumber);
        }
        QFilter empNumberFilter = new QFilter("empnumber", "in", empNumbers);
        // Restricts the query to current history versions of the employees.
        BaseDataHisHelper.addHisCurrFilter(empNumberFilter);

        HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
        // Ordered by start date descending, so element 0 of each group built below is the most
        // recent employment for that employee number.
        DynamicObject[] employees = empHelper.query("id,name,number,empnumber,status,enable, startdate,enddate,person.name", empNumberFilter.toArray(), "startdate desc");
        // groupingBy keeps encounter order, so each list stays newest-first.
        Map<String, List<DynamicObject>> empMap = Arrays.stream(employees).collect(Collectors.groupingBy(ele -> ele.getString("empnumber")));

        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        DynamicProperty property = mainEntityType.getProperty("person");

        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            JSONObject employee = data.getJSONObject("employee");
            String empNumber = null;
            if (employee != null) {
                empNumber = employee.getString("empnumber");
            }
            DynamicObject entityDyObj = importRowEntity.getEntityDyobj(entityId);
            List<DynamicObject> dynamicObjects = empMap.get(empNumber);
            // Without an employee number or any current employee record, a no-match error for the
            // person field is logged and the row is left unchanged.
            if (SITStringUtils.isEmpty(empNumber) || CollectionUtils.isEmpty(dynamicObjects)) {
                String errorMsg = ImportDataConvert2DyObjHelper.getBasedNoMatchMsg(importRowEntity.getRowIndex(), property, "number", entityDyObj, "person");
                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), errorMsg, logger);
                continue;
            }

            // 人员未填写，则默认取工号对应的人员，有多个，取最新工号生效日期对应的人员
            if (entityDyObj.getLong("person.id") == 0L) {
                entityDyObj.set("person", dynamicObjects.get(0).getDynamicObject("person"));

                // 有档案生效日期，则生效日期匹配生效日期范围的工号，获取对应工号的人员信息
                Date bsed = entityDyObj.getDate("bsed");
                // Scans newest-first and takes the first employment whose start/end range covers
                // the row's effective date, as judged by SitDateUtil.isCover. For example, with
                // employments starting 2020 and 2015 and an effective date in 2016 covered by the
                // 2015 range, the person switches from the default 2020 record to the 2015 one. If
                // no range covers the date, the newest remains.
                for (DynamicObject empObj : dynamicObjects) {
                    Date startDate = empObj.getDate("startdate");
                    Date endDate = empObj.getDate("enddate");
                    if (startDate != null && SitDateUtil.isCover(bsed, startDate, endDate)) {
                        entityDyObj.set("person", empObj.getDynamicObject("person"));
                        break;
                    }
                }
            }
        }
        // Drops rows that have logged errors, including the no-match rows above, before any queue
        // is built.
        rowInfoList = filterImportableData(rowInfoList, logger);
        // isSelf true: each row is itself a person record. Only stored person records found by
        // person plus place of welfare can be updated, and no new ones are created.
        dealPerson(rowInfoList, logger, true);
        // Validation, pruning of failed rows and saving must run in this order, so that rows
        // rejected by validators are never saved.
        doValidateAll(rowInfoList, logger, false);
        filterDataAfterOPValidate(rowInfoList, logger);
        // isOnlyPerson true passes the logger to the person save, so that save marks successful
        // rows as processed.
        doSaveAll(rowInfoList, logger, true);
        return new ApiResult();
    }

    private ApiResult doSaveFileAndPerson(List<ImportBillData> rowdatas, ImportLogger logger, boolean isDealPerson) {
        long t1 = System.currentTimeMillis();
        List<ImportRowEntity> rowInfoList = transferToImportRowEntity(rowdatas, logger);

        // Stored files are queried before employee matching, because an existing file's person
        // takes precedence over the row's person.
        DynamicObject[] fileDyObjs = queryFileByNumber(rowInfoList);
        setEmployeeAndPerson(logger, rowInfoList, fileDyObjs);

        // 同批次检查
        checkFileNumberData(rowInfoList, logger);
        if (isDealPerson) {
            // Person-related duplicate checks apply only to the combined import, where each row
            // also carries a person entry.
            checkRepeatData(rowInfoList, logger);
            checkMultiEntryData(rowInfoList, logger);
        }
        // 过滤不可操作数据
        rowInfoList = filterImportableData(rowInfoList, logger);
        long t2 = System.currentTimeMillis();
        LOG.info("transferData:{}ms", (t2 - t1));

        // 数据处理开始
        t1 = System.currentTimeMillis();
        // Sorts file objects into the file queues and records each row's file object.
        dealFile(rowInfoList, logger, isDealPerson, fileDyObjs);
        t2 = System.currentTimeMillis();
        LOG.info("dealFile:{}ms", (t2 - t1));
        if (isDealPerson) {
            t1 = System.currentTimeMillis();
            // isSelf false: person data is taken from the first person entry of each file row, and
            // new person records may be created.
            dealPerson(rowInfoList, logger, false);
            t2 = System.currentTimeMillis();
            LOG.info("dealPerson:{}ms", (t2 - t1));
        }
        // 业务规则校验
        t1 = System.currentTimeMillis();
        doValidateAll(rowInfoList, logger, false);
        t2 = System.currentTimeMillis();
        LOG.info("doValidateAll:{}ms", (t2 - t1));

        t1 = System.currentTimeMillis();
        filterDataAfterOPValidate(rowInfoList, logger);
        t2 = System.currentTimeMillis();
        LOG.info("filterDataAfterOPValidate:{}ms", (t2 - t1));

        // 数据保存
        t1 = System.currentTimeMillis();
        // isOnlyPerson false: the person save gets no logger, so rows are marked processed only
        // through the file save.
        doSaveAll(rowInfoList, logger, false);
        t2 = System.currentTimeMillis();

        LOG.info("doSaveAll:{}ms", (t2 - t1));

        return new ApiResult();
    }

    /**
     * 设置人员和员工信息
     *
     * @param logger
     * @param rowInfoList
     * @param fileDyObjs
     */
    private void setEmployeeAndPerson(ImportLogger logger, List<ImportRowEntity> rowInfoList, DynamicObject[] fileDyObjs) {
        // 参保档案，查询员工和人员
        List<String> empNumbers = new ArrayList<>(rowInfoList.size());
        // Resolves the employee and person for each row from its employee number. For a stored
        // file, the file's person is used and, while insurance status is normal, its effective
        // date is checked against employments. For a new file, an employee is matched from
        // scratch. Each failure is logged on the row.
        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            JSONObject employee = data.getJSONObject("employee");
            if (employee != null) {
                String empNumber = employee.getString("empnumber");
                empNumbers.add(empNumber);
            }
        }
        DynamicObject[] employees;
        // An empty number list skips the query and leaves the employee map empty.
        if (CollectionUtils.isEmpty(empNumbers)) {
            employees = new DynamicObject[0];
        } else {
            QFilter empNumberFilter = new QFilter("empnumber", "in", empNumbers);
            BaseDataHisHelper.addHisCurrFilter(empNumberFilter);
            HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
            // Newest employment first, matching the order used in doSavePerson.
            employees = empHelper.query("id,name,number,empnumber,status,enable, startdate,enddate,person.name", empNumberFilter.toArray(), "startdate desc");
        }
        Map<String, List<DynamicObject>> empMap = Arrays.stream(employees).collect(Collectors.groupingBy(ele -> ele.getString("empnumber")));
        // The stored files come from queryFileByNumber and are current versions only.
        Map<String, List<DynamicObject>> numberFileMap = Arrays.stream(fileDyObjs).collect(Collectors.groupingBy(ele -> ele.getString("number")));

        // msgTpl is used for a stored file with normal status, msgTpl2 for a new file, and msg3
        // when the file number and employee number cannot be paired.
        String msgTpl = ResManager.loadKDString("“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_22", "sit-hcsi-opplugin");
        String msgTpl2 = ResManager.loadKDString("档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_25", "sit-hcsi-opplugin");
        String msg3 = ResManager.loadKDString("档案编号与工号无法匹配，请检查该人员的社保档案", "SinsurFileBsedValidator_26",
                "sit-hcsi-opplugin");

        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();

            DynamicObject entityDyObj = importRowEntity.getEntityDyobj(entityId);
            String fileNumber = data.getString("number");
            JSONObject employee = data.getJSONObject("employee");
            String empNumber = employee == null ? null : employee.getString("empnumber");
            List<DynamicObject> empObjs = empMap.get(empNumber);
            // Covers both a missing employee column and an employee number with no current
            // employee record.
            if (CollectionUtils.isEmpty(empObjs)) {
                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), msg3, logger);
                continue;
            }
            List<DynamicObject> files = numberFileMap.get(fileNumber);
            if (files != null) {
                // The stored file's person overrides whatever person the row supplied.
                entityDyObj.set("person", files.get(0).getDynamicObject("person"));
                // Only a normal status re-matches the employee by date. Any other status keeps the
                // stored file's employee.
                if (HRStringUtils.equals("normal", entityDyObj.getString("sinsurstatus"))) {
                    BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(entityDyObj, empObjs, false, "IMPORT");
                    if (!result.isSuccess()) {
                        // In this mode the only rule enforced here is that the effective date must
                        // not fall before the earliest employment start. Other match failures are
                        // not logged at this point.
                        if (SinsurFileServiceHelper.isNotValidator()) {
                            // 档案基本信息的生效日期. 应在人员的[工作开始日期˜工作结束日期]范围内
                            Date firstStartDate = null;
                            // Finds the earliest start date. For example, with starts of
                            // 2018-03-01 and 2021-06-01 and an effective date of 2017-12-31, the
                            // date is before 2018-03-01, so the error shows 2018-03-01.
                            for (DynamicObject emp : empObjs) {
                                Date startdate = emp.getDate("startdate");
                                if (firstStartDate == null || startdate.before(firstStartDate)) {
                                    firstStartDate = startdate;
                                }
                            }
                            Date bsed = entityDyObj.getDate("bsed");
                            if (firstStartDate != null && SITDateTimeUtils.dayBefore(bsed, firstStartDate)) {
                                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_0", "sit-hcsi-opplugin",
                                        SITDateTimeUtils.format(firstStartDate, "yyyy-MM-dd")), logger);
                                continue;
                            }
                        } else {
                            // The failure message carries the allowed date range. When it is empty
                            // there is no range to show, so the pairing error is logged instead.
                            String dateRange = result.getMessage();
                            if (StringUtils.isEmpty(dateRange)) {
                                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), msg3, logger);
                            } else {
                                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), MessageFormat.format(msgTpl, dateRange), logger);
                            }
                        }
                    }
                } else {
                    entityDyObj.set("employee", files.get(0).getDynamicObject("employee"));
                }
            } else {
                // A new file is matched against all of the employee's current employments, and the
                // failure message is inserted into the range template.
                BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(entityDyObj, empObjs, true, "IMPORT");
                if (!result.isSuccess()) {
                    ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), MessageFormat.format(msgTpl2, result.getMessage()), logger);
                }
            }
        }
    }

    /**
     * 查询下对应档案
     *
     * @param rowInfoList
     * @return
     */
    private DynamicObject[] queryFileByNumber(List<ImportRowEntity> rowInfoList) {
        // Collects one file number per row, including rows without a number, for a single query of
        // current file versions.
        List<String> numbers = new ArrayList<>(rowInfoList.size());
        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            String fileNumber = data.getString("number");
            numbers.add(fileNumber);
        }
        QFilter numberFilter = new QFilter("number", "in", numbers);
        BaseDataHisHelper.addHisCurrFilter(numberFilter);
        DynamicObject[] fileDyObjs = fileHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), new QFilter[]{numberFilter});
        return fileDyObjs;
    }

    /**
     * 人员+参保单位、人员+参保地唯一性检查
     *
     * @param rowInfoList
     * @param logger
     */
    private void checkRepeatData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {
        // Two uniqueness rules for the combined import: employee plus welfare payer, and employee
        // plus the welfare payer's place of welfare.
        String errorMsg = ResManager.loadKDString("同批次下人员+参保单位编号重复，仅处理第一条数据。", "SinsurFileBatchImportPlugin_10",
                "sit-hcsi-formplugin");
        checkMultiDataCore(rowInfoList, logger, errorMsg, "employee.id", "welfarepayer.id");

        errorMsg = ResManager.loadKDString("同批次下人员+参保地编号重复，仅处理第一条数据。", "SinsurFileBatchImportPlugin_11",
                "sit-hcsi-formplugin");
        checkMultiDataCore(rowInfoList, logger, errorMsg, "employee.id", "welfarepayer.placeofwelfare.id");
    }

    /**
     * 档案编号检查
     *
     * @param rowInfoList
     * @param logger
     */
    private void checkFileNumberData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {
        String errorMsg = ResManager.loadKDString("同批次下档案编号重复，仅处理第一条数据。", "SinsurFileBatchImportPlugin_9",
                "sit-hcsi-formplugin");
        // A null second key makes the check use the file number alone.
        checkMultiDataCore(rowInfoList, logger, errorMsg, "number", null);
    }

    /**
     * Logs an error on every row whose key was already seen earlier in the list, so the first
     * occurrence is always kept.
     */
    private void checkMultiDataCore(List<ImportRowEntity> rowInfoList, ImportLogger logger, String errorMsg, String key1, String key2) {
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        Set<String> set = new HashSet<>(16);
        for (ImportRowEntity rowInfo : rowInfoList) {
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            String value = obj.getString(key1);
            if (key2 != null) {
                // The key is the two string values joined with no separator. For example, employee
                // id 100 and welfare payer id 200 give "100200".
                value = obj.getString(key1) + obj.getString(key2);
            }
            // Rows whose key is null or empty are not checked and not recorded.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            if (set.contains(value)) {
                ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            } else {
                set.add(value);
            }
        }
    }

    /**
     * 每行社保人员分录不能多于一条
     *
     * @param rowInfoList
     * @param logger
     */
    private void checkMultiEntryData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {
        // A row may carry at most one person entry, because getPersonDyFromImpDy reads only the
        // first. Rows with zero or one entry pass.
        String errorMsg = ResManager.loadKDString("数据填写错误，请检查数据是否重复。", "SinsurFileBatchImportPlugin_12",
                "sit-hcsi-formplugin");
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfoList) {
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            DynamicObjectCollection personEntry = obj.getDynamicObjectCollection("hcsi_sinsurperson");
            if (CollectionUtils.isEmpty(personEntry) || personEntry.size() < 2) {
                continue;
            }
            ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
        }
    }

    /**
     * 根据报错日志信息过滤要持久化的数据
     *
     * @param rowInfos
     * @param logger
     */
    private void filterDataAfterOPValidate(List<ImportRowEntity> rowInfos, ImportLogger logger) {
        // Any row that has a logged error, whether from conversion, checks or a validator, counts
        // as failed. Because both loops use the same row indexes, a row failing on its person part
        // also loses its file, and the reverse.
        Set<Integer> errorRowIndexs = logger.getLogCache().keySet();
        Set<Long> errorFileIds = new HashSet<>(16);
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dy = rowInfo.getFileDy();
            if (dy != null && errorRowIndexs.contains(rowInfo.getRowIndex())) {
                errorFileIds.add(dy.getLong("id"));
            }
        }

        Set<Long> errorPersonIds = new HashSet<>(16);
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dy = rowInfo.getPersonDy();
            if (dy != null && errorRowIndexs.contains(rowInfo.getRowIndex())) {
                errorPersonIds.add(dy.getLong("id"));
            }
        }

        // Each queue is pruned together with its id-to-row map, so later result handling never
        // sees ids whose rows were dropped.
        clearWaitList(errorFileIds, fileMap, fileWaitSave);
        clearWaitList(errorFileIds, fileMap, fileWaitModify);
        clearWaitList(errorFileIds, fileMap, fileWaitAudit);

        clearWaitList(errorPersonIds, personMap, personWaitSave);
        clearWaitList(errorPersonIds, personMap, personWaitModify);
        clearWaitList(errorPersonIds, personMap, personWaitAudit);
    }

    private void clearWaitList(Set<Long> errorIds, Map<Long, ImportRowEntity> dataMap, List<DynamicObject> waitList) {
        // Removes through the iterator so the list can be changed while it is being walked.
        Iterator<DynamicObject> it = waitList.iterator();
        while (it.hasNext()) {
            Long id = it.next().getLong("id");
            if (errorIds.contains(id)) {
                it.remove();
                dataMap.remove(id);
            }
        }
    }

    /**
     * 数据校验
     *
     * @param rowInfoList
     * @param logger
     */
    private void doValidateAll(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isOnlyPerson) {
        // Runs only validator operations. dealOperationResult logs their failures per row and does
        // not throw for them.
        doValidate(fileWaitSave, fileWaitModify, fileWaitAudit, fileMap, logger);
        doValidate(personWaitSave, personWaitModify, personWaitAudit, personMap, logger);
    }

    /**
     * 处理需要提交的数据
     *
     * @param rowInfoList
     * @param logger
     * @param isOnlyPerson
     */
    private void doSaveAll(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isOnlyPerson) {
        // Joins or starts a transaction so the file and person saves commit or roll back together.
        TXHandle txHandle = TX.required();
        try {
            // A failed save throws from dealOperationResult, which moves straight to the rollback
            // branch and skips the remaining saves.
            doSave(fileWaitSave, fileWaitModify, fileWaitAudit, fileMap, logger);
            doSave(personWaitSave, personWaitModify, personWaitAudit, personMap, isOnlyPerson ? logger : null);

            txHandle.commit();
        } catch (Exception e) {
            LOG.error("executeOp error, msg: ", e);
            txHandle.markRollback();
            // After a rollback, every row of the batch gets the exception message. Messages of 200
            // characters or more are cut to their first 200 characters followed by "...", so a
            // 250-character message is logged as 203 characters.
            for (ImportRowEntity rowInfo : rowInfoList) {
                String msg = e.getMessage();
                if (msg != null && msg.length() >= 200) {
                    msg = msg.substring(0, 200) + "...";
                }
                ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), msg, logger);
            }
        } finally {
            // The handle is closed on both the commit and the rollback path.
            txHandle.close();
        }
    }

    private void dealFile(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isDealPerson, DynamicObject[] fileDyObjs) {
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();

        // If the query returns several files with the same number, the last one wins.
        Map<String, DynamicObject> fileDyMap = new HashMap<>(16);
        for (DynamicObject dy : fileDyObjs) {
            String key = dy.getString("number");
            fileDyMap.put(key, dy);
        }

        ORM orm = ORM.create();
        // Preallocates one id per row, indexed like the row list, so row i uses ids[i] when it
        // becomes a new file or a new version.
        long[] ids = orm.genLongIds("hcsi_sinsurfile", rowInfoList.size());

        for (int i = 0; i < rowInfoList.size(); i++) {
            ImportRowEntity rowInfo = rowInfoList.get(i);
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            // Builds a fresh file object from the row instead of changing the row's entity object.
            DynamicObject fileExcelDy = getFileDy(obj);
            String fileKey = fileExcelDy.getString("number");
            DynamicObject fileDB = fileDyMap.get(fileKey);
            // With no stored file, the combined import creates a new one. The file-only import
            // logs that the record to update does not exist.
            if (fileDB == null) {
                if (isDealPerson) {
                    fileExcelDy.set("id", ids[i]);
                    fileWaitSave.add(fileExcelDy);
                    fileMap.put(fileExcelDy.getLong("id"), rowInfo);
                    rowInfo.setFileDy(fileExcelDy);
                } else {
                    String errorMsg = ResManager.loadKDString("待更新数据不存在", "SinsurFileBatchImportPlugin_6",
                            "sit-hcsi-formplugin");
                    ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
                }
                continue;
            }

            String status = fileDB.getString("status");
            // Status A: after the fixed-field check, row values are copied onto the loaded record,
            // which is then saved in place.
            if ("A".equals(status)) {
                boolean isModify = verifyFixedFieldIsModified(fileExcelDy, fileDB, rowInfo, logger);
                if (isModify) {
                    continue;
                }

                copyFileData(fileExcelDy, fileDB);

                fileWaitModify.add(fileDB);
                fileMap.put(fileDB.getLong("id"), rowInfo);
                rowInfo.setFileDy(fileDB);
            } else if ("C".equals(status)) {
                boolean isModify = verifyFixedFieldIsModified(fileExcelDy, fileDB, rowInfo, logger);
                if (isModify) {
                    continue;
                }
                dealModify(ids[i], rowInfo, fileExcelDy, fileDB);
            } else {
                String statusName = getStatusName(status);
                String errorMsg = ImportDataConvert2DyObjHelper.getFieldCanNotModifiedErrorMsg(statusName);
                ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            }
        }
    }

    private void dealModify(long id, ImportRowEntity rowInfo, DynamicObject fileExcelDy, DynamicObject fileDB) {
        // The new version takes its business-object id, employee, person and person index from the
        // stored file, so it stays attached to the same record. The creator and create time become
        // the current user and now, and the status is set to C.
        fileExcelDy.set("id", id);
        fileExcelDy.set("boid", fileDB.get("boid"));
        fileExcelDy.set("employee", fileDB.get("employee"));
        fileExcelDy.set("person", fileDB.get("person"));
        fileExcelDy.set("creator", RequestContext.get().getCurrUserId());
        fileExcelDy.set("createtime", new Date());
        fileExcelDy.set("status", "C");
        fileExcelDy.set("personindexid", fileDB.get("personindexid"));

        fileWaitAudit.add(fileExcelDy);
        fileMap.put(fileExcelDy.getLong("id"), rowInfo);
        rowInfo.setFileDy(fileExcelDy);
    }

    private String getStatusName(String status) {
        // Only statuses B (submitted) and E (discarded) have names. Any other code returns null.
        Map<String, String> nameMap = new HashMap<>(16);
        String submit = ResManager.loadKDString("已提交", "SinsurFileBatchImportPlugin_7", "sit-hcsi-formplugin");
        String abandon = ResManager.loadKDString("已废弃", "SinsurFileBatchImportPlugin_8", "sit-hcsi-formplugin");
        nameMap.put("B", submit);
        nameMap.put("E", abandon);
        return nameMap.get(status);
    }

    /**
     * 校验固定字段是否修改：人员、服务客户、管理组织
     *
     * @param fileExcelDy
     * @param fileDB
     * @return 有修改返回true; 无修改返回false.
     */
    private boolean verifyFixedFieldIsModified(DynamicObject fileExcelDy, DynamicObject fileDB, ImportRowEntity rowInfo, ImportLogger logger) {
        // 人员有被修改
        boolean isModified = fileExcelDy.getLong("person.id") != fileDB.getLong("person.id");
        // The person is compared by id. All three checks always run, so each changed fixed field
        // gets its own error, and the result is true if any of them changed.
        if (isModified) {
            String propName = getPropName("person");
            String value = fileExcelDy.getString("person.name");
            String errorMsg = ImportDataConvert2DyObjHelper.getFixedFieldModifiedErrorMsg(propName, value);
            ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
        }

        // 校验调用放在 || 左侧，避免短路跳过
        // 服务客户有被修改
        isModified = verifyFixedFieldIsModifiedCore("welfarepayer", fileExcelDy, fileDB, rowInfo, logger) || isModified;

        // 管理组织
        isModified = verifyFixedFieldIsModifiedCore("org", fileExcelDy, fileDB, rowInfo, logger) || isModified;

        return isModified;
    }

    /**
     * When the stored value is a DynamicObject, ids are compared and the row's name is reported;
     * otherwise the raw values are compared as strings. For example, a stored welfare payer id 10
     * against row id 12 gives "10" versus "12", so an error naming the row's welfare payer is
     * logged and true is returned.
     */
    private boolean verifyFixedFieldIsModifiedCore(String propkey, DynamicObject fileExcelDy, DynamicObject fileDB, ImportRowEntity rowInfo, ImportLogger logger) {
        Object obj = fileDB.get(propkey);

        String getStringKey = propkey;
        String getValueKey = propkey;
        if (obj instanceof DynamicObject) {
            getStringKey += ".id";
            getValueKey += ".name";
        }
        if (!fileDB.getString(getStringKey).equals(fileExcelDy.getString(getStringKey))) {
            String propName = getPropName(propkey);
            String value = fileExcelDy.getString(getValueKey);
            String errorMsg = ImportDataConvert2DyObjHelper.getFixedFieldModifiedErrorMsg(propName, value);
            ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            return true;
        }
        return false;
    }

    private String getPropName(String key) {
        // Maps property keys to display names for error messages. bsed maps to the label for the
        // person information effective date, and an unknown key returns null.
        Map<String, String> nameMap = new HashMap<>(16);
        String number = ResManager.loadKDString("编码", "SinsurFileBatchImportPlugin_1", "sit-hcsi-formplugin");
        String org = ResManager.loadKDString("社保公积金管理组织", "SinsurFileBatchImportPlugin_2", "sit-hcsi-formplugin");
        String manageregion = ResManager.loadKDString("社保管理属地", "SinsurFileBatchImportPlugin_3", "sit-hcsi-formplugin");
        String welfarepayer = ResManager.loadKDString("实际参保单位", "SinsurFileBatchImportPlugin_4", "sit-hcsi-formplugin");
        String bsedp = ResManager.loadKDString("社保人员信息生效日期", "SinsurFileBatchImportPlugin_5", "sit-hcsi-formplugin");
        String person = ResManager.loadKDString("人员", "SinsurFileBatchImportPlugin_13", "sit-hcsi-formplugin");
        nameMap.put("number", number);
        nameMap.put("org", org);
        nameMap.put("manageregion", manageregion);
        nameMap.put("welfarepayer", welfarepayer);
        nameMap.put("bsed", bsedp);
        nameMap.put("person", person);
        return nameMap.get(key);
    }

    private void dealPerson(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isSelf) {
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        // Stored person records keyed by person id plus place-of-welfare id, the same combination
        // built for each row below.
        Map<String, DynamicObject> personDyMap = packagePersonDyMap(rowInfoList, isSelf, entityId);
        ORM orm = ORM.create();
        // One id per row, indexed like the row list, used for new records and new versions.
        long[] ids = orm.genLongIds("hcsi_sinsurperson", rowInfoList.size());

        for (int i = 0; i < rowInfoList.size(); i++) {
            ImportRowEntity rowInfo = rowInfoList.get(i);
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            DynamicObject personExcelDy = obj;
            if (!isSelf) {
                // For the combined import, the person record is built from the file row's first
                // person entry.
                personExcelDy = getPersonDyFromImpDy(obj);
            }
            String personKey = personExcelDy.getString("person.id") + personExcelDy.getString("placeofwelfare.id");
            DynamicObject personDB = personDyMap.get(personKey);
            // With no stored record, the combined import creates one if the effective date is
            // filled. The person-only import logs that the person has no record at that place of
            // welfare.
            if (personDB == null) {
                if (!isSelf) {
                    boolean isOK = verifyPersonMustField(personExcelDy, rowInfo, logger);
                    if (isOK) {
                        personExcelDy.set("employee", obj.get("employee"));
                        personExcelDy.set("id", ids[i]);
                        personWaitSave.add(personExcelDy);

                        personMap.put(personExcelDy.getLong("id"), rowInfo);
                        rowInfo.setPersonDy(personExcelDy);
                    }
                } else {
                    String errorMsg = ResManager.loadKDString("该人员在填入的参保地无社保人员信息", "SinsurFileBatchImportPlugin_15",
                            "sit-hcsi-formplugin");
                    ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
                }
            } else {
                // A stored record supplies the employee, overriding the row.
                personExcelDy.set("employee", personDB.get("employee"));
            }

            if (personDB == null) {
                continue;
            }

            // 空数据更新，过滤掉
            boolean isUpdate = true;
            if (!isSelf) {
                boolean isHasOne = verifyPersonIsHasOneValue(personExcelDy);
                if (isHasOne) {
                    isUpdate = verifyPersonMustField(personExcelDy, rowInfo, logger);
                } else {
                    isUpdate = false;
                }
            }

            if (isUpdate) {
                String status = personDB.getString("status");
                // Status A records are changed in place, and status C records get a new version
                // saved through saveafteraudit. Other statuses are not queued and get no error;
                // status E records are never loaded.
                if ("A".equals(status)) {
                    copyPersonData(personExcelDy, personDB);
                    personWaitModify.add(personDB);
                    personMap.put(personDB.getLong("id"), rowInfo);
                    rowInfo.setPersonDy(personDB);
                } else if ("C".equals(status)) {
                    personExcelDy.set("id", ids[i]);
                    // The new version keeps the stored business-object id and takes the current
                    // user and time as creator and create time.
                    personExcelDy.set("boid", personDB.get("boid"));
                    personExcelDy.set("creator", RequestContext.get().getCurrUserId());
                    personExcelDy.set("createtime", new Date());
                    personExcelDy.set("status", "C");

                    personWaitAudit.add(personExcelDy);
                    personMap.put(personExcelDy.getLong("id"), rowInfo);
                    rowInfo.setPersonDy(personExcelDy);
                }
            }

        }
    }

    private Map<String, DynamicObject> packagePersonDyMap(List<ImportRowEntity> rowInfoList, boolean isSelf, String entityId) {
        Map<String, DynamicObject> personDyMap = new HashMap<>(16);

        List<Long> personIds = new ArrayList<>(10);
        List<Long> placeOfWelfareIds = new ArrayList<>(10);
        // Collects person ids and place ids into two independent lists. The query may return pairs
        // that no row asked for, but lookups use the combined key, so those pairs are never
        // matched.
        for (ImportRowEntity rowInfo : rowInfoList) {
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            personIds.add(obj.getLong("person.id"));
            if (isSelf) {
                // A person-only row holds the place of welfare directly; a file row reaches it
                // through its welfare payer.
                placeOfWelfareIds.add(obj.getLong("placeofwelfare.id"));
            } else {
                placeOfWelfareIds.add(obj.getLong("welfarepayer.placeofwelfare.id"));
            }
        }
        LOG.info("Trace by Robin: packagePersonDyMap by person");
        QFilter personFilter = new QFilter("person", "in", personIds);
        QFilter placeOfWelfareFilter = new QFilter("placeofwelfare", "in", placeOfWelfareIds);
        // Discarded records (status E) are excluded, and only current history versions are loaded.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        BaseDataHisHelper.addHisCurrFilter(personFilter);
        DynamicObject[] personDyObjs = personHelper.loadDynamicObjectArray(new QFilter[]{personFilter, placeOfWelfareFilter, statusFilter});

        for (DynamicObject dy : personDyObjs) {
            String key = dy.getString("person.id") + dy.getString("placeofwelfare.id");
            // If several loaded records share the same key, the last one wins.
            personDyMap.put(key, dy);
        }

        return personDyMap;
    }

    /**
     * 至少要有一个值
     *
     * @param personExcelDy
     * @return
     */
    private boolean verifyPersonIsHasOneValue(DynamicObject personExcelDy) {
        // Returns true when any of the six person fields has a value, checking strings for
        // emptiness and the other fields for null.
        boolean isHasOne = false;
        if (personExcelDy.get("registertype") != null) {
            isHasOne = true;
        }
        if (personExcelDy.get("category") != null) {
            isHasOne = true;
        }
        if (!StringUtils.isEmpty(personExcelDy.getString("sinsuraccount"))) {
            isHasOne = true;
        }
        if (!StringUtils.isEmpty(personExcelDy.getString("housingfundac"))) {
            isHasOne = true;
        }
        if (!StringUtils.isEmpty(personExcelDy.getString("comment"))) {
            isHasOne = true;
        }
        if (personExcelDy.get("bsed") != null) {
            isHasOne = true;
        }
        return isHasOne;
    }

    /**
     * Requires the effective date. When it is missing, a required-field error is logged and false
     * is returned, so the record is not queued.
     */
    private boolean verifyPersonMustField(DynamicObject personExcelDy, ImportRowEntity rowInfo, ImportLogger logger) {
        // 生效日期必填
        String propkey = "bsed";
        if (personExcelDy.get(propkey) == null) {
            String propName = getPropName(propkey);
            String errorMsg = ImportDataConvert2DyObjHelper.getMustFieldEmptyErrorMsg(propName);
            ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            return false;
        }

        return true;
    }

    /**
     * Also used for the person queues, despite the parameter names. New and in-place records go
     * through the save validator, and new versions through the save-after-audit validator.
     */
    private void doValidate(List<DynamicObject> fileWaitSave, List<DynamicObject> fileWaitModify, List<DynamicObject> fileWaitAudit, Map<Long, ImportRowEntity> importRowMap, ImportLogger logger) {
        if (fileWaitSave != null && fileWaitSave.size() >= 1) {
            executeOp("donothing_savevalidator", fileWaitSave.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (fileWaitModify != null && fileWaitModify.size() >= 1) {
            executeOp("donothing_savevalidator", fileWaitModify.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (fileWaitAudit != null && fileWaitAudit.size() >= 1) {
            executeOp("donothing_saveafterauditvalidator", fileWaitAudit.toArray(new DynamicObject[0]), importRowMap, logger);
        }
    }

    /**
     * Same split as doValidate, but with the real operations. Save runs before modify, and modify
     * before saveafteraudit.
     */
    private void doSave(List<DynamicObject> fileWaitSave, List<DynamicObject> fileWaitModify, List<DynamicObject> fileWaitAudit,
                        Map<Long, ImportRowEntity> importRowMap, ImportLogger logger) {
        if (fileWaitSave != null && fileWaitSave.size() >= 1) {
            executeOp("save", fileWaitSave.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (fileWaitModify != null && fileWaitModify.size() >= 1) {
            executeOp("save", fileWaitModify.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (fileWaitAudit != null && fileWaitAudit.size() >= 1) {
            executeOp("saveafteraudit", fileWaitAudit.toArray(new DynamicObject[0]), importRowMap, logger);
        }
    }

    /**
     * 导入出错的数据，过滤掉
     *
     * @param rowInfos
     * @param logger
     * @return
     */
    private static List<ImportRowEntity> filterImportableData(List<ImportRowEntity> rowInfos, ImportLogger logger) {
        // Keeps only rows without a log entry, preserving the order of the input list.
        Set<Integer> errorRowIndexs = logger.getLogCache().keySet();
        List<ImportRowEntity> importableRowInfos = new ArrayList<>();
        for (ImportRowEntity rowInfo : rowInfos) {
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                importableRowInfos.add(rowInfo);
            }
        }
        return importableRowInfos;
    }

    /**
     * 操作
     *
     * @param opName    操作名称
     * @param dys       单据数组
     * @param logger    数据导入日志
     * @param importRowMap
     */
    public static void executeOp(String opName, DynamicObject[] dys, Map<Long, ImportRowEntity> importRowMap, ImportLogger logger) {
        // An empty array is a no-op, so callers need not check sizes.
        if (dys == null || dys.length == 0) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        // These variables mark the operation as coming from an import, for the operation plugins
        // that read them.
        operateOption.setVariableValue("isimport", "1");
        operateOption.setVariableValue("dataSrc", "IMPORT");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName, dys, operateOption);
        dealOperationResult(opName, dys, operationResult, importRowMap, logger);
    }

    /**
     * 操作结果处理
     *
     * @param opName
     * @param operationResult
     * @param logger
     */
    private static void dealOperationResult(String opName, DynamicObject[] dys, OperationResult operationResult, Map<Long, ImportRowEntity> importRowMap, ImportLogger logger) {
        Set<String> errorMsgs = new HashSet<>();
        boolean isValidator = false;
        // Any operation whose name contains "validator" counts as validation only.
        if (opName.contains("validator")) {
            isValidator = true;
        }
        if (operationResult.isSuccess()) {
            // 非校验操作成功的行记为已处理
            if (!isValidator) {
                // After a successful save, each saved id's row range is added to the logger's
                // deleted rows, marking those rows as processed. With a null logger nothing is
                // recorded.
                if (logger != null) {
                    List<int[]> delRows = logger.getDelRows();
                    for (Object pkId : operationResult.getSuccessPkIds()) {
                        ImportRowEntity rowEntity = importRowMap.get(Long.parseLong(String.valueOf(pkId)));
                        delRows.add(new int[]{rowEntity.getRowIndex(), rowEntity.getEndRowIndex()});
                    }
                    logger.setDelRows(delRows);
                }
            }
        } else {
            // 正常报错信息
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            // Each error or validation message is logged on the row mapped from its primary key.
            for (IOperateInfo operateInfo : operateInfos) {
                ImportRowEntity importRow = importRowMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                ImportDataConvert2DyObjHelper.log(importRow.getRowIndex(), operateInfo.getMessage(), logger);
                errorMsgs.add(operateInfo.getMessage());
            }
            String msg = operationResult.getMessage();
            // When the result has only a general message and no per-record details, that message
            // is logged on every record in the array.
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                for (DynamicObject dy : dys) {
                    ImportRowEntity rowEntity = importRowMap.get(dy.getLong("id"));
                    ImportDataConvert2DyObjHelper.log(rowEntity.getRowIndex(), operationResult.getMessage(), logger);
                }
                errorMsgs.add(msg);
            }

            // A failed save marks even its successful records as failed, then throws the distinct
            // messages joined with ";" so that doSaveAll rolls back the whole batch.
            if (!isValidator) {
                // 保存操作失败，回滚数据，将成功行也记为错误
                String withErrorMsg = ResManager.loadKDString("同批次数据存在处理失败的数据，则整批次皆失败。", "SinsurFileBatchImportPlugin_0", "sit-hcsi-formplugin");

                if (operationResult.getSuccessPkIds() != null && operationResult.getSuccessPkIds().size() >= 1) {
                    for (Object pkId : operationResult.getSuccessPkIds()) {
                        ImportRowEntity rowEntity = importRowMap.get(Long.parseLong(String.valueOf(pkId)));
                        ImportDataConvert2DyObjHelper.log(rowEntity.getRowIndex(), withErrorMsg, logger);
                    }
                }
                throw new KDBizException(StringUtils.join(errorMsgs.toArray(), ";"));
            }
        }
    }

    private void copyFileData(DynamicObject fileExcelDy, DynamicObject fileDB) {
        // Copies every field of the file entity that is not in the skip set, then sets the fields
        // below explicitly. These include bsed, which the skip set holds back.
        Map<String, IDataEntityProperty> fields = ((BasedataEntityType) fileExcelDy.getDynamicObjectType()).getFields();
        for (String key : fields.keySet()) {
            if (!areadydealProps.contains(key)) {
                fileDB.set(key, fileExcelDy.get(key));
            }
        }
        fileDB.set("empgroup", fileExcelDy.get("empgroup"));
        fileDB.set("isescrowstaff", fileExcelDy.get("isescrowstaff"));
        fileDB.set("welfarepayertheory", fileExcelDy.get("welfarepayertheory"));
        fileDB.set("sinsurstatus", fileExcelDy.get("sinsurstatus"));
        fileDB.set("bsed", fileExcelDy.get("bsed"));
        fileDB.set("comment", fileExcelDy.get("comment"));
        // The modifier and modify time record the current user and the time of the import.
        fileDB.set("modifier", RequestContext.get().getCurrUserId());
        fileDB.set("modifytime", new Date());
    }

    private void copyPersonData(DynamicObject personExcelDy, DynamicObject personDB) {
        // These explicit copies are in the skip set, so the loop below does not overwrite them.
        personDB.set("registertype", personExcelDy.get("registertype"));
        personDB.set("category", personExcelDy.get("category"));
        personDB.set("sinsuraccount", personExcelDy.get("sinsuraccount"));
        personDB.set("housingfundac", personExcelDy.get("housingfundac"));
        personDB.set("bsed", personExcelDy.get("bsed"));
        personDB.set("comment", personExcelDy.get("comment"));

        Map<String, IDataEntityProperty> fields = ((BasedataEntityType) personExcelDy.getDynamicObjectType()).getFields();
        for (String key : fields.keySet()) {
            if (!areadydealProps.contains(key)) {
                personDB.set(key, personExcelDy.get(key));
            }
        }
        personDB.set("modifier", RequestContext.get().getCurrUserId());
        personDB.set("modifytime", new Date());
    }

    private List<ImportRowEntity> transferToImportRowEntity(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Each row keeps its start and end spreadsheet indexes, so a multi-line row can be
        // reported and marked as one unit.
        List<ImportRowEntity> rowInfoList = new ArrayList<>(rowdatas.size());
        for (ImportBillData billData : rowdatas) {
            JSONObject obj = billData.getData();
            rowInfoList.add(new ImportRowEntity(billData.getStartIndex(), billData.getEndIndex(), obj));
        }
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        // 鉴权过滤
        Map<String, QFilter> permissionFilterMap = this.getPermissionFilterMap();
        // Converts each row's JSON into entity objects restricted by the permission filters, and
        // logs conversion failures per row.
        ImportDataConvert2DyObjHelper.assembleImportData(mainEntityType, rowInfoList, logger, permissionFilterMap);
        return rowInfoList;
    }

    /**
     * 转为要处理的档案数据
     *
     * @param obj
     * @return
     */
    private DynamicObject getFileDy(DynamicObject obj) {
        // Builds a new file object from the row and sets the management region to the country
        // given by MANAGEREGION_CHN, whatever the row contained.
        DynamicObject fileDy = fileHelper.generateEmptyDynamicObject();
        SITBaseDataHelper.transferDynamicObject(obj, fileDy, null, null);
        DynamicObject region = new HRBaseServiceHelper("bd_country").generateEmptyDynamicObject();
        region.set("id", MANAGEREGION_CHN);
        fileDy.set("manageregion", region);
        return fileDy;
    }

    /**
     * 转为要处理的人员数据
     *
     * @param obj
     * @return
     */
    private DynamicObject getPersonDyFromImpDy(DynamicObject obj) {
        // Builds a person record from a file row: the person comes from the file and the place of
        // welfare from its welfare payer. If the row has no person entry, only these two are set,
        // so verifyPersonIsHasOneValue returns false for it.
        DynamicObject personDy = personHelper.generateEmptyDynamicObject();

        personDy.set("person", obj.get("person"));
        personDy.set("placeofwelfare", obj.get("welfarepayer.placeofwelfare"));

        DynamicObjectCollection personEntry = obj.getDynamicObjectCollection("hcsi_sinsurperson");
        if (personEntry != null && !personEntry.isEmpty()) {
            Map<String, IDataEntityProperty> fields = ((EntryType) personEntry.getDynamicObjectType()).getFields();
            DynamicObject personExcelEntryDy = personEntry.get(0);
            personDy.set("registertype", personExcelEntryDy.get("registertype"));
            personDy.set("category", personExcelEntryDy.get("category"));
            personDy.set("sinsuraccount", personExcelEntryDy.get("sinsuraccount"));
            personDy.set("housingfundac", personExcelEntryDy.get("housingfundac"));
            // Entry fields commentp and bsedp carry the person record's comment and effective
            // date, so they are renamed here.
            personDy.set("comment", personExcelEntryDy.get("commentp"));
            personDy.set("bsed", personExcelEntryDy.get("bsedp"));

            // Then copies the remaining entry fields whose names are not in the skip set.
            for (String key : fields.keySet()) {
                if (!areadydealProps.contains(key)) {
                    personDy.set(key, personExcelEntryDy.get(key));
                }
            }
        }

        return personDy;
    }

}
