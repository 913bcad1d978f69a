/*
 * Imports social insurance file standards and their contribution base records for a batch of rows,
 * turning each row into DynamicObjects that are then written in one transaction.
 * parseDynamicObject loads the batch's stored standards, bases and welfare type settings. It sends
 * rows with file status "A" to dealSaveSinSurBase (current version) and rows with status "C" to
 * dealAuditSinSurBase (history change). Each handler appends to the instance lists of records to
 * insert, update, save-and-submit or record as history changes, and adds accepted rows to a
 * success list. validateCurrentParamsInsuredFile then removes new saves whose insured welfare
 * types clash within one person, and doInvokeOp must run afterwards to write every list. Only the
 * two save lists are cleared and rebuilt; the update, save-and-submit and history change lists are
 * only ever appended to.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

public class SinSurFileStdAndBaseServiceImpl extends SinSurFileStdAndBaseAbstract {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdAndBaseServiceImpl.class);

    /**
     * Values of changeType in dealAuditSinSurBase, from comparing the row's start date with the
     * start of the stored version it falls into. In both switches that use them, AFTER and SAME
     * get the same handling and only BEFORE differs.
     */
    private static final String BEFORE ="before";
    private static final String AFTER = "after";
    private static final String SAME = "same";

    /**
     * 待保存到db的参保档案标准
     */
    private List<DynamicObject> saveSinSurFileStds = Lists.newArrayListWithCapacity(10);

    /**
     * 需要被更新的参保档案标准
     */
    private List<DynamicObject> updateSinSurFileStds = Lists.newArrayListWithCapacity(10);

    /**
     * 待保存到db的当前生效的缴费参保信息
     */
    private List<DynamicObject> saveSinSurBases = Lists.newArrayListWithCapacity(10);

    /**
     * 外部导入的参保档案标准变更信息
     */
    private List<DynamicObject> hisChangeSinSurFileStds = Lists.newArrayListWithCapacity(10);

    /**
     * 外部导入的参保缴费信息变更信息
     */
    private List<DynamicObject> hisChangeSinSurBases = Lists.newArrayListWithCapacity(10);

    /**
     * 待保存并提交(修改字段)的参保缴费信息变更信息
     */
    private List<DynamicObject> saveAndAuditSinSurBases = Lists.newArrayListWithCapacity(10);

    /**
     * 批次中所有的参保档案标准，key：参保档案编码，value：所有当前生效和未生效的参保档案标准数据
     */
    private Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds;

    /**
     * 批次中所有的参保缴费信息，key：参保档案编码，value：所有当前生效和未生效的缴费参保信息
     */
    private Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases;

    /**
     * 缴费参保信息和参保档案标准sourceMap
     * key：参保档案标准id，value： sinSurFileBase对象
     */
    private Map<Long, List<SinSurFileBase>> sinSurStdSinSurFileMap;
    /**
     * DynamicObject sinsitStd对象MAP
     */
    private Map<Object, DynamicObject> sinSurStdMap;

    /**
     * Keyed by person index id; each value maps an entity name such as "hcsi_sinsurfile" or
     * "hcsi_sinsurbase" to the records the welfare type clash checks compare against. It is first
     * filled by queryPersonIndexSinSurBases, then cleared and refilled from this batch's new saves
     * in validateCurrentParamsInsuredFile.
     */
    private Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases;

    /**
     * Must run before doInvokeOp, since it fills every list doInvokeOp writes and sets
     * successSinSurFileBases, which doInvokeOp passes to dealOperationResult.
     */
    @Override
    protected void parseDynamicObject(List<SinSurFileBase> sinSurFileBases) {
        long startTime = System.currentTimeMillis();
        // Sized for the whole input, but only rows that pass every check in the handlers below are
        // added.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        // The first pass only gathers files and standards so that the lookups below run once over
        // the whole batch.
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            sinSurFiles.add(sinSurFile);
            sinSurStds.add(sinSurFileBase.getSinSurStd());
        }
        // 初始化需要校验的福利类别、当前批次导入的参保档案、当前批次导入的参保缴费信息、参保
        Set<Long> welfareTypeIds = getSinSurStdWelfareTypeId(sinSurStds);
        // These three lookups are keyed by the welfare types of the batch's standards and stored
        // in inherited fields, so they must be loaded before any row is handled.
        welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        welfareTypes = queryWelfareTypesByIds(welfareTypeIds);

        // Both maps are keyed by file number and split each file's records under Boolean keys; the
        // save path reads the TRUE list as the current standard and the change path reads the
        // FALSE lists as stored versions.
        allSinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFiles);
        allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFiles);

        // Groups rows by standard id and indexes standards by primary key; both feed
        // queryPersonIndexSinSurBases, which supplies the records the per-row welfare type checks
        // use.
        sinSurStdSinSurFileMap = sinSurFileBases.stream().collect(Collectors.groupingBy(SinSurFileBase::getSinSurStdId));
        sinSurStdMap = sinSurStds.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, DynamicObject -> DynamicObject));

        personIndexSinSurBases = queryPersonIndexSinSurBases(sinSurStdSinSurFileMap, sinSurStdMap);

        // 循环参保档案处理数据
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            // 判断当前参数行是留存 还是 留存并提交
            String sinSurFileStatus = sinSurFile.getString("status");
            // Rows whose file status is neither "A" nor "C" are skipped silently: they get no
            // error result and never reach the success list.
            if (!HRStringUtils.equals("A", sinSurFileStatus) && !HRStringUtils.equals("C", sinSurFileStatus)) {
                continue;
            }
            if (HRStringUtils.equals("A", sinSurFileStatus)) {
                dealSaveSinSurBase(successSinSurFileBases, sinSurFileBase);
            } else if (HRStringUtils.equals("C", sinSurFileStatus)) {
                dealAuditSinSurBase(successSinSurFileBases, sinSurFileBase);
            }
        }
        // Runs after every row so that new saves from different rows of one batch are checked
        // against each other; it may remove rows from the list before it is stored.
        validateCurrentParamsInsuredFile(successSinSurFileBases);
        this.successSinSurFileBases = successSinSurFileBases;

        long endTime = System.currentTimeMillis();
        LOGGER.info("parseDynamicObject success cost time :{}", endTime - startTime);
    }

    /**
     * All writes share one required transaction: any exception marks it for rollback and is
     * rethrown, so a failure in a later step also undoes the earlier saves, and close runs in
     * every case. Only the results of the two file standard saves and of the file standard history
     * change reach dealOperationResult; the base saves and the base history change return values
     * are not used.
     */
    @Override
    protected void doInvokeOp() {
        TXHandle txHandle = TX.required();
        try {
            // 处理当前生效参保档案标准的数据
            dealOperationResult(successSinSurFileBases, saveDynamicObject(saveSinSurFileStds, null));
            dealOperationResult(successSinSurFileBases, saveDynamicObject(updateSinSurFileStds, null));
            saveDynamicObject(saveSinSurBases, null);
            // 保存并提交
            saveDynamicObject(saveAndAuditSinSurBases, "C");
            // The uninsured change records built for new bases carry those bases' new ids as boId,
            // and those bases have already been written by the save above when these history
            // changes run.
            dealOperationResult(successSinSurFileBases, hisChangeSinSurBase(hisChangeSinSurFileStds));
            hisChangeSinSurBase(hisChangeSinSurBases);
            txHandle.commit();
        } catch (Exception exception) {
            LOGGER.error("executeOp error, msg: ", exception);
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Handles a status "C" row, which changes an existing file standard's history. It finds the
     * stored version the row's start date falls in, works out the end date, checks welfare type
     * clashes, builds the new standard object and lets the BEFORE or AFTER/SAME builder create the
     * base records. Every early return leaves the batch lists untouched, and the row counts as
     * successful only when the base builder returns true.
     */
    private void dealAuditSinSurBase(List<SinSurFileBase> successSinSurFileBases, SinSurFileBase sinSurFileBase) {
        DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
        DynamicObject sinSurStd = sinSurFileBase.getSinSurStd();
        Date bsed = sinSurFileBase.getBsed();
        String sinSurFileNumber = sinSurFile.getString("number");
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
        Map<Boolean, List<DynamicObject>> sinSurFileBaseMap = allSinSurFileBases.get(sinSurFileNumber);
        // 历史版本数据缺失时记录数据异常
        if (null == sinSurFileStdMap || null == sinSurFileBaseMap || sinSurFileStdMap.get(Boolean.FALSE) == null || sinSurFileBaseMap.get(Boolean.FALSE) == null) {
            LOGGER.error("档案编码{}：变更时数据丢失", sinSurFileNumber);
            setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.DATA_EXCEPTION, sinSurFileNumber);
            return;
        }
        // 1、判断是否是修改的数据
        boolean isChanged = isChanged(bsed, sinSurFileStdMap, sinSurFileBase.getSinSurStd());
        // 未变更
        if (!isChanged) {
            // A stored version that already covers the start date with the same standard means the
            // row repeats it, so it is reported with the date formatted to the day and the
            // standard name.
            setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.EXISTS_VERSION, sinSurFileNumber, HRDateTimeUtils.format(bsed, "yyyy-MM-dd"), sinSurStd.get("name"));
            return;
        }
        List<DynamicObject> sinSurFileBases = sinSurFileBaseMap.get(Boolean.FALSE);
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(Boolean.FALSE);

        // 2、根据开始日期判断选择哪一个档案标准，如果不存在则数据丢失
        DynamicObject DBSinSurFileStdVersion = SinSurFileStdServiceHelper.getSourceVersion(bsed, sinSurFileStdVersions);
        // getSourceVersion picks the stored standard version for the row's start date; without one
        // there is nothing to split or extend.
        if (DBSinSurFileStdVersion == null) {
            LOGGER.error("档案编码{}：变更时数据丢失", sinSurFileNumber);
            setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.DATA_EXCEPTION, sinSurFileNumber, sinSurFileNumber);
            return;
        }

        // Example: if the chosen stored version starts on day 10, a row starting on day 8 is
        // BEFORE, one on day 12 is AFTER and one on day 10 is SAME. Date.before and after compare
        // to the millisecond, so a time part on either date can move a row out of SAME.
        String changeType;
        // 3、判断数据是选择历史版本中的哪一个维度
        // 3.1 修改的开始日期小于历史版本的开始日期 表明修改前
        if (bsed.before(DBSinSurFileStdVersion.getDate("bsed"))) {
            changeType = BEFORE;
        } else if (bsed.after(DBSinSurFileStdVersion.getDate("bsed"))) {
            // 3.2 修改的开始日期大于历史版本的开始日期 表明修改后
            changeType = AFTER;
        } else {
            // 3.3 修改的开始日期 等于历史版本的开始日期 表明修改
            changeType = SAME;
        }

        // 4、计算缴费参保标准的结束日期 如果界面传入不为空 直接取界面的值  如果界面传入为空 则根据 上一步的判断数据 获取 结束日期
        Date sinSurFileStdBsled = sinSurFileBase.getBsled() == null ? getBsled(changeType, sinSurStd, DBSinSurFileStdVersion) : sinSurFileBase.getBsled();

        // 5、在改变历史信息之前 对其和增员信息 进行福利类型校验
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFileBase, sinSurFileStdBsled, personIndexSinSurBases);
        // 该参保档案标准已参保 并且存在福利类型重复的 校验不通过
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            // The clash check above uses the end date computed just before it, which is why that
            // date must be known first; a non-empty file number drops the row without reaching the
            // success list.
            return;
        }

        // 6、给参数赋值 并且根据结束日期生成 参保档案标准数据
        sinSurFileBase.setSinSurFileStd(DBSinSurFileStdVersion);
        // The stored version is put on the row before generateSinSurFileStdDynamicObject runs;
        // afterwards the row's sinSurFileStd is replaced by the generated object, which the base
        // builders copy into every SinSurBase they fill.
        sinSurFileBase.setBsled(sinSurFileStdBsled);
        DynamicObject sinSurFileStd = generateSinSurFileStdDynamicObject(sinSurFileBase);
        // A null standard object ends the row without adding anything to the batch lists.
        if (sinSurFileStd == null) {
            return;
        }
        sinSurFileBase.setSinSurFileStd(sinSurFileStd);

        // 7、根据改变的方式 修改缴费参保信息
        switch (changeType) {
            // Only createBeforeBsedSinSurBase receives the stored standard version, which it uses
            // as the start date of uninsured change records for new bases.
            case BEFORE:
                if (createBeforeBsedSinSurBase(sinSurFileBase, sinSurFileBases, DBSinSurFileStdVersion)) {
                    // The generated standard joins the history change list only when its bases
                    // were built, so a rejected row leaves no standard behind.
                    hisChangeSinSurFileStds.add(sinSurFileStd);
                    successSinSurFileBases.add(sinSurFileBase);
                }
                break;
            case AFTER:
            case SAME:
                if (createAfterBsedSinSurBase(sinSurFileBase, sinSurFileBases)) {
                    hisChangeSinSurFileStds.add(sinSurFileStd);
                    successSinSurFileBases.add(sinSurFileBase);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the base records for an AFTER or SAME change and returns false if either conversion
     * to DynamicObjects fails. Input bases that match a stored version become history changes that
     * keep the stored boid, while bases with no stored version get new ids and go to
     * save-and-submit. The instance lists are appended only after both conversions succeed, so a
     * false result leaves them unchanged.
     */
    private boolean createAfterBsedSinSurBase(SinSurFileBase sinSurFileBase, List<DynamicObject> sinSurFileBases) {
        /* 1、找到现在存在的缴费参保信息,如果修改之后，福利类型不存在，把自动失效的传给参管做变更数据 */
        List<SinSurBase> hisChangeSinSurBases = createAfterBsedReduceSinSurBase(sinSurFileBase, sinSurFileBases);
        /* 2、判断参数行的缴费参保信息在DB中是否存在 如果存在直接赋ID值 如果不存在，保存并提交 */
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        List<SinSurBase> saveAndAuditSinSurBasesTemp = Lists.newArrayListWithCapacity(10);
        DynamicObject DBSinSurBaseVersion;
        // Ids are reserved in bulk before the loop: n input bases reserve 2n base ids and 4n entry
        // ids, so 3 bases give 6 and 12; each new base and each entry assigned below takes the
        // next unused one.
        long[] sinSurBaseIds = DB.genLongIds("t_hcsi_sinsurbase", sinSurBases.size() * 2);
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", sinSurBases.size() * 4);

        int sinSurBaseIdIndex = 0;
        int sinSurBaseEntIdIndex = 0;
        for (SinSurBase sinSurBase : sinSurBases) {
            sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
            sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
            sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            sinSurBase.setBsled(sinSurFileBase.getBsled());
            // The stored base version is looked up by this base's own start date and welfare type
            // among the file's FALSE base list.
            DBSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurBase.getBsed(), sinSurFileBases, sinSurBase.getWelfareTypeId());
            // 如果不存在 原来的数据 直接进行新增处理
            if (null == DBSinSurBaseVersion) {
                sinSurBase.setPkValue(sinSurBaseIds[sinSurBaseIdIndex]);
                sinSurBaseIdIndex++;
                /*
                 * 参数传入的结束日期不是默认结束日期时 生成结束日期之后的变更数据
                 */
                if (sinSurFileBase.getBsled().compareTo(SinSurFileStdServiceHelper.generateBsledDate()) != 0) {
                    SinSurBase hisChangeSinSurBase = new SinSurBase();
                    hisChangeSinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                    hisChangeSinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
                    hisChangeSinSurBase.setSinSurStd(null);
                    hisChangeSinSurBase.setBsed(SITDateTimeUtils.addDay(sinSurFileBase.getBsled(), 1L));
                    hisChangeSinSurBase.setBsled(SinSurFileStdServiceHelper.generateBsledDate());
                    hisChangeSinSurBase.setInsured(Boolean.FALSE);
                    hisChangeSinSurBase.setWelfareType(sinSurBase.getWelfareType());
                    // The uninsured record uses the new base's primary key as boId, tying it to
                    // the base saved alongside it.
                    hisChangeSinSurBase.setBoId(sinSurBase.getPkValue());
                    hisChangeSinSurBase.setDescription(SinSurBaseErrorResultEnum.SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE.getErrorMessage().loadKDString());

                    List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
                    for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                        // Copied entries keep only the item and property id; the property value is
                        // cleared and each gets a fresh entry id.
                        InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                        insuranceItemEntry.setInsuranceItem(insuranceItemEntrySource.getInsuranceItem());
                        insuranceItemEntry.setInsurancePropValue(null);
                        insuranceItemEntry.setInsurancePropId(insuranceItemEntrySource.getInsurancePropId());
                        insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                        sinSurBaseEntIdIndex++;
                        insuranceItemEntries.add(insuranceItemEntry);
                    }
                    hisChangeSinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                    hisChangeSinSurBases.add(hisChangeSinSurBase);
                }
                // The new base is queued for save-and-submit whether or not an uninsured record
                // was created for it.
                saveAndAuditSinSurBasesTemp.add(sinSurBase);
                continue;
            }
            // 如果不是新数据 直接赋ID 进行更新操作
            sinSurBase.setBoId(DBSinSurBaseVersion.getLong("boid"));
            // 对明细分录赋新的ID值
            for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                insuranceItemEntrySource.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                sinSurBaseEntIdIndex++;
            }
            hisChangeSinSurBases.add(sinSurBase);
        }

        // The history change list also holds the reduce records built at the start, so they are
        // converted, and rejected, together with the input bases.
        List<DynamicObject> hisChangeSinSurBaseDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, hisChangeSinSurBases);
        if (null == hisChangeSinSurBaseDynamicObjects) {
            return false;
        }
        List<DynamicObject> saveAndAuditSinSurBasesDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, saveAndAuditSinSurBasesTemp);
        if (null == saveAndAuditSinSurBasesDynamicObjects) {
            return false;
        }
        // this. is needed because the local list declared at the start of this method shadows the
        // field of the same name.
        this.hisChangeSinSurBases.addAll(hisChangeSinSurBaseDynamicObjects);
        saveAndAuditSinSurBases.addAll(saveAndAuditSinSurBasesDynamicObjects);
        return true;
    }

    /**
     * Builds uninsured records for the welfare types returned by getReduceWelfareTypeIds, but only
     * where a stored base version exists at the row's start date. Each record takes boid, file,
     * file standard and welfare type from the stored version, has no standard, and takes its start
     * and end dates from the row; its entries copy the stored item and property id.
     */
    private List<SinSurBase> createAfterBsedReduceSinSurBase(SinSurFileBase sinSurFileBase, List<DynamicObject> sinSurFileBases) {
        Set<Long> sinSurStdWelfareTypeIds = getReduceWelfareTypeIds(sinSurFileBase, sinSurFileBases);
        List<SinSurBase> sinSurBases = Lists.newArrayListWithCapacity(10);
        DynamicObject DBSinSurBaseVersion;
        for (Long welfareTypeId : sinSurStdWelfareTypeIds) {
            // The lookup uses the row's start date, since these records do not come from the input
            // bases.
            DBSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurFileBase.getBsed(), sinSurFileBases, welfareTypeId);
            // 只处理数据库中存在的版本
            if (null != DBSinSurBaseVersion) {
                SinSurBase sinSurBase = new SinSurBase();
                sinSurBase.setBoId(DBSinSurBaseVersion.getLong("boid"));
                sinSurBase.setSinSurFile(DBSinSurBaseVersion.getDynamicObject("sinsurfile"));
                sinSurBase.setSinSurStd(null);
                sinSurBase.setSinSurFileStd(DBSinSurBaseVersion.getDynamicObject("sinsurfilestd"));
                sinSurBase.setWelfareType(DBSinSurBaseVersion.getDynamicObject("welfaretype"));
                // 在参保档案标准修改时，改变结束日期的一端的参保缴费信息，开始日期会被更改
                sinSurBase.setBsed(sinSurFileBase.getBsed());
                // 在参保档案标准修改时，改变结束日期的一端的参保缴费信息，结束日期也会被更改
                sinSurBase.setBsled(sinSurFileBase.getBsled());
                sinSurBase.setInsured(Boolean.FALSE);
                sinSurBase.setDescription(SinSurBaseErrorResultEnum.SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE.getErrorMessage().loadKDString());
                // One entry id is reserved for each entry copied from the stored version.
                long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", DBSinSurBaseVersion.getDynamicObjectCollection("entryentity").size());
                int index = 0;
                List<InsuranceItemEntry> insuranceItemEntries = new ArrayList<>(10);
                // 缴费参保项目明细信息
                for (DynamicObject object : DBSinSurBaseVersion.getDynamicObjectCollection("entryentity")) {
                    InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                    insuranceItemEntry.setInsurancePropId(object.getLong("insuranceprop.id"));
                    insuranceItemEntry.setInsuranceItem(object.getDynamicObject("insuranceitem"));
                    insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[index]);
                    insuranceItemEntries.add(insuranceItemEntry);
                    index++;
                }
                sinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                sinSurBases.add(sinSurBase);
            }
        }
        return sinSurBases;
    }

    /**
     * Builds the base records for a BEFORE change, where the row starts ahead of the stored
     * standard version. It uses the same bulk id reservation and the same all-or-nothing append to
     * the instance lists as createAfterBsedSinSurBase. Here, though, new bases also get an
     * uninsured record from dbSinSurFileStdVersion's start, and stored matches may get an
     * uninsured record that fills the gap before the stored base version.
     */
    private boolean createBeforeBsedSinSurBase(SinSurFileBase sinSurFileBase, List<DynamicObject> sinSurFileBases, DynamicObject dbSinSurFileStdVersion) {
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        List<SinSurBase> saveAndAuditSinSurBasesTemp = Lists.newArrayListWithCapacity(10);
        List<SinSurBase> hisChangeSinSurBases = Lists.newArrayListWithCapacity(10);
        DynamicObject DBSinSurBaseVersion;
        long[] sinSurBaseIds = DB.genLongIds("t_hcsi_sinsurbase", sinSurBases.size() * 2);
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", sinSurBases.size() * 4);

        int sinSurBaseIdIndex = 0;
        int sinSurBaseEntIdIndex = 0;
        for (SinSurBase sinSurBase : sinSurBases) {
            sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
            sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
            sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            sinSurBase.setBsled(sinSurFileBase.getBsled());
            // 如果不存在 原来的数据 直接进行新增处理
            DBSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurBase.getBsed(), sinSurFileBases, sinSurBase.getWelfareTypeId());
            // A stored base version with this welfare type at this start date exists, so the input
            // base keeps its boid and goes to history changes.
            if (null != DBSinSurBaseVersion) {
                sinSurBase.setBoId(DBSinSurBaseVersion.getLong("boid"));
                // 对明细分录赋新的ID值
                for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                    insuranceItemEntrySource.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                    sinSurBaseEntIdIndex++;
                }
                hisChangeSinSurBases.add(sinSurBase);
                /*
                 * 如果参数传入的结束日期是默认结束日期 或者 传入日期刚好是历史生效版本的前一天 不用执行下面的逻辑
                 */
                if (SinSurFileStdServiceHelper.generateBsledDate().compareTo(sinSurFileBase.getBsled()) != 0
                    && sinSurFileBase.getBsled().compareTo(SITDateTimeUtils.addDay(DBSinSurBaseVersion.getDate("bsed"), -1L)) != 0) {
                    // The gap record is needed only when the row ends on a date other than the
                    // default end and other than the day before the stored base version starts.
                    // Example: the stored version starts on day 10 and the row ends on day 5, so
                    // day 6 onward is recorded as uninsured; a row ending on day 9 needs no gap
                    // record.
                    SinSurBase hisChangeSinSurBase = new SinSurBase();
                    hisChangeSinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                    hisChangeSinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
                    hisChangeSinSurBase.setSinSurStd(null);
                    hisChangeSinSurBase.setBsed(SITDateTimeUtils.addDay(sinSurFileBase.getBsled(), 1L));
                    // 原数据是自动失效的（无参保标准）时沿用其结束日期 否则取其开始日期的前一天
                    if (DBSinSurBaseVersion.getDynamicObject("sinsurstd") == null) {
                        // In the example above, a stored version with a standard gives a gap
                        // record from day 6 to day 9, while one without a standard runs the gap
                        // record to that version's own end date.
                        hisChangeSinSurBase.setBsled(DBSinSurBaseVersion.getDate("bsled"));
                    } else {
                        hisChangeSinSurBase.setBsled(SITDateTimeUtils.addDay(DBSinSurBaseVersion.getDate("bsed"), -1L));
                    }
                    hisChangeSinSurBase.setInsured(Boolean.FALSE);
                    hisChangeSinSurBase.setWelfareType(sinSurBase.getWelfareType());
                    // Unlike the records for new bases, the gap record reuses the stored version's
                    // boid.
                    hisChangeSinSurBase.setBoId(DBSinSurBaseVersion.getLong("boid"));
                    hisChangeSinSurBase.setDescription(SinSurBaseErrorResultEnum.SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE.getErrorMessage().loadKDString());
                    List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
                    for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                        InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                        insuranceItemEntry.setInsuranceItem(insuranceItemEntrySource.getInsuranceItem());
                        insuranceItemEntry.setInsurancePropValue(null);
                        insuranceItemEntry.setInsurancePropId(insuranceItemEntrySource.getInsurancePropId());
                        insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                        sinSurBaseEntIdIndex++;
                        insuranceItemEntries.add(insuranceItemEntry);
                    }
                    hisChangeSinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                    hisChangeSinSurBases.add(hisChangeSinSurBase);
                }
                continue;
            }
            // No stored version exists, so the base takes the next reserved primary key and is
            // queued for save-and-submit.
            sinSurBase.setPkValue(sinSurBaseIds[sinSurBaseIdIndex]);
            sinSurBaseIdIndex++;
            saveAndAuditSinSurBasesTemp.add(sinSurBase);
            // 从原档案标准版本的开始日期起生成未参保的变更数据
            SinSurBase hisChangeSinSurBase = new SinSurBase();
            hisChangeSinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
            hisChangeSinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            hisChangeSinSurBase.setSinSurStd(null);
            // Example: the stored standard version starts on day 10 and the row on day 5; the new
            // base keeps the row's dates, and its welfare type is recorded as uninsured from day
            // 10 to the default end date.
            hisChangeSinSurBase.setBsed(dbSinSurFileStdVersion.getDate("bsed"));
            hisChangeSinSurBase.setBsled(SinSurFileStdServiceHelper.generateBsledDate());
            hisChangeSinSurBase.setInsured(Boolean.FALSE);
            hisChangeSinSurBase.setWelfareType(sinSurBase.getWelfareType());
            hisChangeSinSurBase.setBoId(sinSurBase.getPkValue());
            hisChangeSinSurBase.setDescription(SinSurBaseErrorResultEnum.SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE.getErrorMessage().loadKDString());
            List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
            for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                insuranceItemEntry.setInsuranceItem(insuranceItemEntrySource.getInsuranceItem());
                insuranceItemEntry.setInsurancePropValue(null);
                insuranceItemEntry.setInsurancePropId(insuranceItemEntrySource.getInsurancePropId());
                insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                sinSurBaseEntIdIndex++;
                insuranceItemEntries.add(insuranceItemEntry);
            }

            hisChangeSinSurBase.setInsuranceItemEntries(insuranceItemEntries);
            hisChangeSinSurBases.add(hisChangeSinSurBase);
        }
        List<DynamicObject> hisChangeSinSurBaseDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, hisChangeSinSurBases);
        if (null == hisChangeSinSurBaseDynamicObjects) {
            return false;
        }
        List<DynamicObject> saveAndAuditSinSurBasesDynamicObjectTemp = generateSinSurBaseDynamicObjects(sinSurFileBase, saveAndAuditSinSurBasesTemp);
        if (null == saveAndAuditSinSurBasesDynamicObjectTemp) {
            return false;
        }
        // this. is required here too, since the local hisChangeSinSurBases shadows the field.
        this.hisChangeSinSurBases.addAll(hisChangeSinSurBaseDynamicObjects);
        saveAndAuditSinSurBases.addAll(saveAndAuditSinSurBasesDynamicObjectTemp);
        return true;
    }


    /**
     * Handles a status "A" row, which saves the current version with the default end date. With no
     * current standard for the file it creates a new standard and default bases. With one, it
     * reuses the first current standard, updating stored bases when the start day and standard
     * match or creating default bases otherwise. The row reaches the success list only when every
     * step succeeds.
     */
    private void dealSaveSinSurBase(List<SinSurFileBase> successSinSurFileBases, SinSurFileBase sinSurFileBase) {

        DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
        Date bsledDate = SinSurFileStdServiceHelper.generateBsledDate();
        // The clash check uses the default end date, so the new version is tested as open-ended.
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFileBase, bsledDate, personIndexSinSurBases);
        // 该参保档案标准已参保 并且存在福利类型重复的 校验不通过
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        // 设置默认结束日期
        sinSurFileBase.setBsled(bsledDate);
        // Looked up by file number; the TRUE list is read as the file's current standard.
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFile.getString("number"));
        // 没找到档案标准的当前数据 生成对应版本的 参保档案标准和参保缴费信息
        if (sinSurFileStdMap == null || sinSurFileStdMap.get(Boolean.TRUE) == null) {
            // The base loop below copies whatever sinSurFileStd the row holds after this call.
            DynamicObject sinSurFileStd = generateSinSurFileStdDynamicObject(sinSurFileBase);
            if (sinSurFileStd == null) {
                return;
            }
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
                sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            }
            // Default bases are created after the references are set on the input bases, and the
            // row's base list is then converted as a whole; a null result drops the row without
            // saving its standard.
            createDefaultSinSurBases(sinSurFileBase);
            List<DynamicObject> sinSurBases = generateSinSurBaseDynamicObjects(sinSurFileBase, sinSurFileBase.getSinSurBases());
            if (sinSurBases == null) {
                return;
            }
            saveSinSurBases.addAll(sinSurBases);
            saveSinSurFileStds.add(sinSurFileStd);
        } else {
            // 找到了当前生效的参保档案标准 说明数据库里面存在
            List<DynamicObject> sinSurFileStds = sinSurFileStdMap.get(Boolean.TRUE);
            // Only the first entry is used if the TRUE list holds several current standards.
            DynamicObject sinSurFileStd = sinSurFileStds.get(0);
            // Here a true return means the row must stop, the reverse of the null check in the
            // other branch.
            if (generateSinSurFileStdDynamicObject(sinSurFileBase, sinSurFileStd)) {
                return;
            }
            // References are set before the branch below so that both updateDBSinSurBases and
            // createDefaultSinSurBases see them. The branch compares start dates as yyyy-MM-dd
            // strings, so two dates on the same day match even if their times differ.
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
                sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            }
            // 如果其 参保档案标准 和 开始日期 和需要生成的 参保档案标准 和开始日期 相同 说明数据已存在 但存在部分修改
            if (HRDateTimeUtils.format(sinSurFileBase.getBsed(), "yyyy-MM-dd").equals(HRDateTimeUtils.format(sinSurFileStd.getDate("bsed"), "yyyy-MM-dd")) &&
                    sinSurFileStd.getLong("sinsurstd.id") == sinSurFileBase.getSinSurStdId()) {
                // 更新缴费参保信息
                updateDBSinSurBases(allSinSurFileBases, sinSurFileBase);
            } else {
                // 反之自动生成缴费参保信息
                createDefaultSinSurBases(sinSurFileBase);
            }
            List<DynamicObject> sinSurBases = generateSinSurBaseDynamicObjects(sinSurFileBase, sinSurFileBase.getSinSurBases());
            if (sinSurBases == null) {
                return;
            }
            // The row takes the existing standard's primary key, and that standard is queued for
            // update rather than insert.
            sinSurFileBase.setPkValue(sinSurFileStd.getPkValue());
            saveSinSurBases.addAll(sinSurBases);
            updateSinSurFileStds.add(sinSurFileStd);
        }
        successSinSurFileBases.add(sinSurFileBase);
    }

    /**
     * Rebuilds personIndexSinSurBases from this batch's new standards and bases only, then checks
     * each insured new base against it. A file with a clash loses all its new bases and standards,
     * and the first row with that file id is taken off the success list with PARAM_REPEAT_INSURED.
     * Files that only go through the update path add no person entries, because the grouping
     * starts from saveSinSurFileStds.
     */
    private void validateCurrentParamsInsuredFile(List<SinSurFileBase> sinSurFileBases) {

        Map<Object, DynamicObject> sinSurFileMap = sinSurFiles.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, DynamicObject -> DynamicObject));
        // Clearing drops the stored data loaded in parseDynamicObject, so the checks below see
        // only this batch's new records.
        personIndexSinSurBases.clear();
        Map<Long, List<DynamicObject>> sinSurFileByPersonIndexId = new HashMap<>();
        for (DynamicObject dynamicObject : saveSinSurFileStds) {
            // Files are grouped by the person index id read through each new standard, so rows of
            // the same person share one list.
            List<DynamicObject> sinSurFilesTemp = sinSurFileByPersonIndexId.computeIfAbsent(dynamicObject.getLong("sinsurfile.personindexid"), key -> new ArrayList<>());
            sinSurFilesTemp.add(sinSurFileMap.get(dynamicObject.getLong("sinsurfile.id")));
        }
        Map<Long, List<DynamicObject>> sinSurBaseMaps = new HashMap<>(saveSinSurBases.size());
        for (DynamicObject dynamicObject : saveSinSurBases) {
            List<DynamicObject> sinSurBases = sinSurBaseMaps.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }
        Map<Long, List<DynamicObject>> sinSurFileStdMaps = new HashMap<>(saveSinSurFileStds.size());
        for (DynamicObject dynamicObject : saveSinSurFileStds) {
            List<DynamicObject> sinSurFileStds = sinSurFileStdMaps.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurFileStds.add(dynamicObject);
        }

        // 先根据人员主数据ID 归类参保档案，然后归类参保缴费信息
        for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileByPersonIndexId.entrySet()) {
            Long personIndexId = entry.getKey();
            Map<String, List<DynamicObject>> map = new HashMap<>();
            List<DynamicObject> sinSurFilesTemp = entry.getValue();
            if (sinSurFilesTemp != null) {
                for (DynamicObject dynamicObject : sinSurFilesTemp) {
                    // 非当前版本的数据不参与计算
                    if (!dynamicObject.getBoolean("iscurrentversion")) {
                        continue;
                    }
                    // Bases are looked up by the file's boid in a map keyed by sinsurfile.id; the
                    // bases of every current-version file of one person are merged into a single
                    // "hcsi_sinsurbase" list.
                    List<DynamicObject> sinSurBases = sinSurBaseMaps.get(dynamicObject.getLong("boid"));
                    // 没有缴费参保信息时使用空集合
                    if (sinSurBases == null) {
                        sinSurBases = new ArrayList<>(10);
                    }
                    List<DynamicObject> allSinSurFileSinSurBases = map.computeIfAbsent("hcsi_sinsurbase", key -> new ArrayList<>());
                    allSinSurFileSinSurBases.addAll(sinSurBases);
                }
                // The file list also keeps non-current files, although only current ones
                // contribute bases.
                map.put("hcsi_sinsurfile", sinSurFilesTemp);
            }
            personIndexSinSurBases.put(personIndexId, map);
        }

        // An explicit iterator is used so that a file's whole entry can be removed while looping.
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = sinSurBaseMaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> next = iterator.next();
            List<DynamicObject> value = next.getValue();
            for (DynamicObject dynamicObject : value) {
                Date bsed = dynamicObject.getDate("bsed");
                Date bsled = dynamicObject.getDate("bsled");
                // Only insured bases are checked, each with its own start and end dates and
                // welfare type.
                if (dynamicObject.getBoolean("insured")) {
                    DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed, dynamicObject.getDynamicObject("sinsurfile"), personIndexSinSurBases, dynamicObject.getLong("welfaretype.id"), bsled);
                    // 如果存在 直接移除此次存在福利类型重复的数据
                    if (insuredSinSurBase != null) {
                        iterator.remove();
                        sinSurFileStdMaps.remove(next.getKey());
                        // Each search for the row to reject starts from the first row.
                        Iterator<SinSurFileBase> sinSurFileBaseIterator = sinSurFileBases.iterator();
                        while (sinSurFileBaseIterator.hasNext()) {
                            SinSurFileBase sinSurFileBase = sinSurFileBaseIterator.next();
                            Long sinSurFileId = sinSurFileBase.getSinSurFileId();
                            if (sinSurFileId.equals(next.getKey())) {
                                sinSurFileBaseIterator.remove();
                                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.PARAM_REPEAT_INSURED, sinSurFileBase.getSinSurFileNumber(), dynamicObject.getString("welfaretype.name"), insuredSinSurBase.getString("number"));
                                break;
                            }
                        }
                        // One clash is enough to reject the file, so its remaining bases are not
                        // checked.
                        break;
                    }
                }
            }
        }
        // Both save lists are refilled from the surviving map entries, in HashMap iteration order
        // rather than input order.
        saveSinSurFileStds.clear();
        saveSinSurBases.clear();
        for (List<DynamicObject> value : sinSurFileStdMaps.values()) {
            saveSinSurFileStds.addAll(value);
        }
        for (List<DynamicObject> value : sinSurBaseMaps.values()) {
            saveSinSurBases.addAll(value);
        }
    }

    /**
     * 根据开始日期 和参保档案标准 查找是否存在数据
     *
     * @param bsed 开始日期
     * @param sinSurFileStdMap 参保档案历史数据集合
     * @param sinSurStd 待处理的参保档案标准
     * @return true 数据发生改变 false 数据没有发生改变
     */
    private boolean isChanged(Date bsed, Map<Boolean, List<DynamicObject>> sinSurFileStdMap, DynamicObject sinSurStd) {
        // Both bounds are inclusive. Example: a stored version from day 1 to day 30 with standard
        // X makes a row starting on day 30 with X unchanged, while the same row with standard Y,
        // or starting on day 31 with no other version covering it, counts as changed; an empty
        // list always gives true.
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(Boolean.FALSE);
        for (DynamicObject sinSurFileStdVersion : sinSurFileStdVersions) {
            if (bsed.compareTo(sinSurFileStdVersion.getDate("bsed")) >= 0 &&
                bsed.compareTo(sinSurFileStdVersion.getDate("bsled")) <= 0 &&
                 sinSurFileStdVersion.getLong("sinsurstd.id") == sinSurStd.getLong("id")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据变更方式计算参保档案标准的结束日期
     */
    private Date getBsled(String changeType, DynamicObject sinSurStd, DynamicObject DBDynamicObject) {
        // Example for BEFORE: the stored version runs from day 10 to day 40; the same standard
        // gives day 40, a different one gives day 9, so the row ends just before the stored
        // version. AFTER, SAME and any other value return the stored end date.
        Date bsled;
        switch (changeType) {
            case BEFORE:
                // 参保标准相同时沿用原结束日期 否则取原版本开始日期的前一天
                if (sinSurStd.getLong("id") == DBDynamicObject.getLong("sinsurstd.id")) {
                    bsled = DBDynamicObject.getDate("bsled");
                } else {
                    bsled = SITDateTimeUtils.addDay(DBDynamicObject.getDate("bsed"), -1L);
                }
                break;
            case AFTER:
                bsled = DBDynamicObject.getDate("bsled");
                break;
            case SAME:
                bsled = DBDynamicObject.getDate("bsled");
                break;
            default:
                bsled = DBDynamicObject.getDate("bsled");
                break;
        }
        return bsled;
    }
}
