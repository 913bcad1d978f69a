/*
 * Gathers the shared server-side steps for declaration records (hcsi_dclrecord) and their person
 * rows. It loads records, persons and insurance files through the three entity helpers, builds
 * data-permission filters, and takes or checks mutex locks on a record by operation key. A batch
 * update flows through it as follows: getFileBoIds picks the file boids, splitDataAndWriteCache
 * caches them in batches of at most TOTAL_BATCH_SIZE and returns the batch ids,
 * writeFloatingProgress stores the progress entry and an optional background task, and
 * publishMsgByPublisher sends one message per batch id. The remaining methods prepare the progress
 * form and the exception list form.
 */
package kd.sit.hcsi.business.declare.helper;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.metadata.HttpUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.mq.BatchDclRecordPublisher;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITListUtil;

import org.apache.commons.lang.StringUtils;

public class DclRecordHelper {
    private static final Log log = LogFactory.getLog(DclRecordHelper.class);
    /**
     * Entity helpers shared by the methods here; each one is bound to a single entity number.
     */
    public static final HRBaseServiceHelper DCL_RECORD_HELPER = new HRBaseServiceHelper("hcsi_dclrecord");
    public static final HRBaseServiceHelper DCL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_dclperson");
    public static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");
    /**
     * Upper bound on how many file boids go into one cached batch in splitDataAndWriteCache.
     */
    public static final Integer TOTAL_BATCH_SIZE = 2000;

    private DclRecordHelper() {
    }

    /**
     * Loads full records matching the filter. It returns an immutable empty list when nothing
     * matches and a fixed-size list view of the array otherwise, so callers must copy the result
     * before adding to it.
     */
    public static List<DynamicObject> queryDclRecordsByQFilter(QFilter filter) {
        DynamicObject[] recordDys = DCL_RECORD_HELPER.loadDynamicObjectArray(filter.toArray());
        if (recordDys == null || recordDys.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(recordDys);
    }

    public static List<DynamicObject> queryNormalDclRecordsByQFilter(QFilter filter) {
        // Starts from dclstatus != "D" and ANDs the caller's filter onto it, so records in status
        // D are never returned, whatever the caller's filter asks for.
        QFilter currFilter = new QFilter("dclstatus", "!=", "D");
        currFilter.and(filter);
        return DclRecordHelper.queryDclRecordsByQFilter(currFilter);
    }

    /**
     * Unlike queryDclRecordsByQFilter, this reads only the listed properties in the given order,
     * and a null result becomes a new empty ArrayList.
     */
    public static List<DynamicObject> queryDclPersonsByQFilter(String properties, QFilter filter, String orderBy) {
        DynamicObject[] dclPersonDys = DCL_PERSON_HELPER.query(properties, filter.toArray(), orderBy);
        if (dclPersonDys == null) {
            return new ArrayList<>(0);
        }
        return Arrays.asList(dclPersonDys);
    }

    /**
     * Maps each combo value of fieldKey on entityName to its name in the current locale. When two
     * items share a value the first name is kept, so the map has one entry per distinct value.
     */
    public static Map<String, String> getComboPropAndNameMap(String entityName, String fieldKey) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        ComboProp taskTypeCombo = (ComboProp) dataEntityType.getProperties().get(fieldKey);
        List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
        return comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue,
                item -> item.getName().getLocaleValue(), (oldVal, newVa) -> oldVal));
    }


    /**
     * Returns an empty list without querying when the ids are null or empty or entityNumber is
     * empty. With updateDclRecordList set, only rows with enable 1 and status C are loaded.
     */
    public static List<DynamicObject> queryEntityDy(String entityNumber, Set<Long> entityPkIds, boolean updateDclRecordList) {
        if (entityPkIds == null || entityPkIds.size() == 0 || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptyList();
        }

        HRBaseServiceHelper helper = HRBaseServiceHelper.create(entityNumber);
        QFilter filter = new QFilter("id", "in", entityPkIds);
        if (updateDclRecordList) {
            DclRecordHelper.filterEnableAndAuditedData(filter);
        }
        DynamicObject[] periodDys = helper.loadDynamicObjectArray(filter.toArray());
        return Optional.ofNullable(periodDys).map(Arrays::asList).orElseGet(Collections::emptyList);
    }


    /**
     * 过滤出有效的、已审核的数据QFilter
     *
     * @param filter 过滤条件
     */
    private static void filterEnableAndAuditedData(QFilter filter) {
        // 过滤出有效数据
        filter.and("enable", "=", "1");
        // 过滤出已审核的数据
        filter.and("status", "=", "C");
    }

    /**
     * 判断单据是否被锁定，并返回相关信息
     *
     * @param dclRecordId       当前单据ID
     * @param dclRecordNumber   当前单据编号
     * @param opKey             当前操作的opKey
     * @param isPersonForm 是否为申报明细表单的锁定判断
     */
    public static String getLockInfo(Long dclRecordId, String dclRecordNumber, String opKey, boolean isPersonForm) {
        // The lock is looked up by entity hcsi_dclrecord and the record id as text. Only a
        // successful lookup produces a message; otherwise the method returns null, so null means
        // there is nothing to show.
        BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        String errInfo = null;
        if (lockInfo.isSuccess()) {
            String operateName = MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
            // The message names both the operation holding the lock and the one now requested. The
            // record-form message also carries the record number; the person-form message does
            // not.
            String lockedOperateName = MutexServiceHelper.getOperateName("hcsi_dclrecord", lockInfo.getData().getOpKey());

            errInfo = isPersonForm
                    ? HCSIErrInfoEnum.DCL_PERSON_LOCKED.getErrInfo(lockedOperateName, operateName)
                    : HCSIErrInfoEnum.DCL_RECORD_LOCKED.getErrInfo(dclRecordNumber, lockedOperateName, operateName);
        }
        
        return errInfo;
    }

    /**
     * 锁定指定单据
     *
     * @param dclRecordId 单据ID
     * @param opKey 操作key
     */
    public static void mutexLockOperateKey(Long dclRecordId, String opKey) {
        // Locking happens only when opKey is one of the entity's network-controlled operations;
        // for any other key, or when that set is empty, the call does nothing.
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        if (!netCtrlOperateKeys.isEmpty() && netCtrlOperateKeys.contains(opKey)) {
            MutexServiceHelper.require("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        }
    }

    /**
     * 解锁指定单据
     *
     * @param dclRecordId 单据ID
     * @param opKey  操作key
     */
    public static void releaseLockOperateKey(Long dclRecordId, String opKey) {
        // Uses the same membership test as mutexLockOperateKey, so a release only happens for keys
        // that could have been locked there.
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        if (!netCtrlOperateKeys.isEmpty() && netCtrlOperateKeys.contains(opKey)) {
            MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        }
    }

    public static List<Long> getFileBoIds(DclRecordDTO dclRecordDTO, String recordType) {
        // Restricts files to the DTO's company as welfare payer and to rows that are status C,
        // enabled and the current version. It then ANDs the data-permission filter for recordType.
        QFilter filter = new QFilter("welfarepayer.id", "=", dclRecordDTO.getCompanyId());
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        QFilter authorFilter = getAuthorizedDataRuleQFilterOf("hcsi_sinsurfile", recordType);
        filter.and(authorFilter);
        DynamicObjectCollection sinsurFileDys = SINSUR_FILE_HELPER.queryOriginalCollection("boid", filter.toArray());
        // Returns boids rather than file ids, one per matched row, and an immutable empty list
        // when nothing matches.
        if (sinsurFileDys == null || sinsurFileDys.size() == 0) {
            return Collections.emptyList();
        }
        return sinsurFileDys.stream().map(sinsurFileDy -> sinsurFileDy.getLong("boid")).collect(Collectors.toList());
    }

    /**
     * 社保申报明细表数据权限规则过滤
     *
     * @return 申报明细表的过滤条件
     */
    public static QFilter getAuthorizedDataRuleQFilter() {
        // Fixed to the person entity and record type 2.
        return DclRecordHelper.getAuthorizedDataRuleQFilterOf("hcsi_dclperson", "2");
    }

    /**
     * 获取申报明细表、参保档案数据权限过滤条件
     *
     * @param entityNumber    实体编码：hcsi_dclperson、hcsi_sinsurfile
     * @param recordType 申报类型：1、2
     */
    public static QFilter getAuthorizedDataRuleQFilterOf(String entityNumber, String recordType) {
        // Starts from 1 = 1, which matches every row. Any entity other than hcsi_sinsurfile or
        // hcsi_dclperson, or any record type other than 1 or 2, therefore gets an unrestricted
        // filter.
        QFilter authorizedDataRuleQFilter = new QFilter("1", "=", 1);
        // 是否需要获取数据权限过滤条件
        boolean needGetAuthorizedDataRuleQFilter = ("hcsi_sinsurfile".equals(entityNumber) || "hcsi_dclperson".equals(entityNumber))
                && ("2".equals(recordType) || "1".equals(recordType));
        if (needGetAuthorizedDataRuleQFilter) {
            // A null rule list turns the filter into 1 != 1, which matches nothing. Otherwise
            // every returned rule is ANDed in, so a row must satisfy all of them.
            List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper
                    .getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", entityNumber, "47150e89000000ac");
            if (authorizedDataRuleQFilters == null) {
                authorizedDataRuleQFilter = new QFilter("1", "!=", 1);
            } else {
                for (QFilter filter : authorizedDataRuleQFilters) {
                    authorizedDataRuleQFilter.and(filter);
                }
            }
        }
        return authorizedDataRuleQFilter;
    }

    public static boolean isNameRepeated(String name) {
        // Checks every record with this name, including those with dclstatus D, because it does
        // not go through queryNormalDclRecordsByQFilter.
        return DCL_RECORD_HELPER.isExists(new QFilter("name", "=", name).toArray());
    }

    /**
     * Caches each batch of file boids as a Base64-serialized list under a fresh UUID and returns
     * those UUIDs in batch order; publishMsgByPublisher later sends one message per id.
     */
    public static List<String> splitDataAndWriteCache(ISITAppCache isitAppCache, DclRecordDTO dclRecordDTO,
                                                      List<Long> fileBoIds) {
        List<String> batchIds;
        // With no files, one empty batch is still cached, so the caller always receives at least
        // one batch id.
        if (fileBoIds.isEmpty()) {
            String batchId = UUID.randomUUID().toString();
            batchIds = Collections.singletonList(batchId);
            isitAppCache.put(batchId, SerializationUtils.serializeToBase64(Collections.emptyList()));
        } else {
            List<List<Long>> split = SITListUtil.split(fileBoIds, TOTAL_BATCH_SIZE);
            batchIds = new ArrayList<>(split.size());
            for (List<Long> subFileBoIds : split) {
                String batchId = UUID.randomUUID().toString();
                batchIds.add(batchId);
                isitAppCache.put(batchId, SerializationUtils.serializeToBase64(subFileBoIds));
            }
        }
        // The DTO is trimmed before caching and stored under its record id, with the total file
        // count under the id plus "fileSize". For record 1001 the keys are "1001" and
        // "1001fileSize".
        dclRecordDTO.clearUnusedData();
        isitAppCache.put(String.valueOf(dclRecordDTO.getDclRecordId()), dclRecordDTO);
        isitAppCache.put(dclRecordDTO.getDclRecordId() + "fileSize", fileBoIds.size());

        return batchIds;
    }

    /**
     * Builds the modal hcsi_dclupdatelist form, passing cacheKey, the view flag and the success
     * count as custom params. The close callback goes to the record list plugin or the person list
     * plugin, depending on isDclRecordListView.
     */
    public static FormShowParameter getLoadingDclProgressForm(
            String cacheKey, boolean isDclRecordListView, int successfulDclRecordNum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_dclupdatelist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("cacheKey", cacheKey);
        formShowParameter.setCustomParam("isDclRecordListView", isDclRecordListView);
        formShowParameter.setCustomParam("successfulDclRecordNum", successfulDclRecordNum);
        String callbackClassName = isDclRecordListView
                ? "kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordList"
                : "kd.sit.hcsi.formplugin.web.declare.dclperson.DclPersonOpList";
        formShowParameter.setCloseCallBack(new CloseCallBack(callbackClassName, "hcsi_dclupdatelist"));
        return formShowParameter;
    }

    public static void writeFloatingProgress(
            String pageId, String cacheKey, int dclRecordNumbers, int totalFileSize, boolean isDclRecordListView) {
        // Progress lives in the app cache named by cacheKey, and the same cacheKey is also handed
        // to the background task through params.
        ISITAppCache isitAppCache = SITAppCache.get(cacheKey);

        CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(dclRecordNumbers);
        progressInfo.setTotal(totalFileSize);
        // The entry starts with status 1, with total set to the file count and the task count set
        // to the number of records.
        progressInfo.setStatus(1);
        progressInfo.setStartTime(new Date());

        Map<String, Object> params = new HashMap<>(16);
        params.put("cacheKey", cacheKey);
        params.put("successfulDclRecordNum", dclRecordNumbers);
        params.put("isDclRecordListView", isDclRecordListView);
        // A background task is created only when a pageId is given. A failure there is logged and
        // swallowed, so the progress entry below is still written.
        if (pageId != null) {
            String title = isDclRecordListView
                    ? HCSIErrInfoEnum.DCL_RECORD_PROGRESS_TITLE.getErrInfo()
                    : HCSIErrInfoEnum.DCL_PERSON_PROGRESS_TITLE.getErrInfo();
            try {
                String floatingDclRecordId = HRBackgroundTaskHelper.getInstance()
                        .createBaskgroundTask("sit_hcsi_dclrecordlist", title, true, pageId, params);
                // The returned task id is cached under floatingDclRecordId in the same cache.
                isitAppCache.put("floatingDclRecordId", floatingDclRecordId);
            } catch (Exception exception) {
                log.error("DclRecordHelper.writeFloatingProgress, error info is: ", exception);
            }
        }
        // The key embeds cacheKey; for example, cacheKey "abc" gives "DclRecordProgress_abc".
        isitAppCache.put(String.format(Locale.ROOT, "DclRecordProgress_%s", cacheKey), progressInfo);
    }

    /**
     * Publishes one message per batch id carrying cacheKey, batchId and dclRecordId. An exception
     * stops the remaining batches, is logged and is passed on to the caller, while earlier batches
     * stay published.
     */
    public static void publishMsgByPublisher(String cacheKey, List<String> batchStrIds, Long dclRecordId) {
        try {
            for (String batchStrId : batchStrIds) {
                Map<String, Object> param = new HashMap<>(3);
                param.put("cacheKey", cacheKey);
                param.put("batchId", batchStrId);
                param.put("dclRecordId", dclRecordId);
                BatchDclRecordPublisher.publishBatchDclRecordMsg(param);
            }
        } catch (Exception ex) {
            log.error(MessageFormat.format("DclRecordHelper.publishMsgByPublisher: cacheKey is {0}, error info is ",
                    cacheKey), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Collects the ids of every insurance file the user may see under record type 2. It then lists
     * the hcsi_dclfileexp rows of the given records, limited to those files and sorted by file
     * version number, in the hcsi_dclfileexpf7 form.
     */
    public static ListShowParameter showExpForm(Collection<Long> warnDclRecordIds) {
        QFilter authorizedDataRuleQFilter = DclRecordHelper.getAuthorizedDataRuleQFilterOf("hcsi_sinsurfile",
                "2");
        Set<Long> sinsurFileIds = HRBaseServiceHelper.create("hcsi_sinsurfile")
                .queryOriginalCollection("id", authorizedDataRuleQFilter.toArray()).stream()
                .map(fileDy -> fileDy.getLong("id"))
                .collect(Collectors.toSet());
        QFilter filter = DclRecordHelper.getDclFileExpFilter(warnDclRecordIds, sinsurFileIds);

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("hcsi_dclfileexp", true, 0, true);
        listShowParameter.setAppId("2AXKDRPJUQ77");
        listShowParameter.setFormId("hcsi_dclfileexpf7");
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
        listShowParameter.getListFilterParameter().setOrderBy("sinsurfilev.number asc");
        return listShowParameter;
    }

    /**
     * Any null or empty input yields 1 != 1, so the list shows nothing.
     */
    public static QFilter getDclFileExpFilter(Collection<Long> warnDclRecordIds, Set<Long> authedSinsurFileIds) {
        if (warnDclRecordIds == null || warnDclRecordIds.size() == 0 || authedSinsurFileIds == null
                || authedSinsurFileIds.size() == 0) {
            return new QFilter("1", "!=", 1);
        }
        QFilter filter = new QFilter("dclrecord", "in", warnDclRecordIds);
        // Below 100000 authorized ids, the file ids go straight into an in clause. At 100000 or
        // more (for example 150000), the work moves to getDetailDclFileExpFilter, which narrows
        // the ids in memory first.
        if (authedSinsurFileIds.size() < 100000) {
            filter.and("sinsurfilev", "in", authedSinsurFileIds);
        } else {
            return DclRecordHelper.getDetailDclFileExpFilter(authedSinsurFileIds, filter);
        }
        return filter;
    }

    public static QFilter getDetailDclFileExpFilter(Set<Long> authedSinsurFileIds, QFilter filter) {
        if (filter == null || authedSinsurFileIds == null || authedSinsurFileIds.size() == 0) {
            return new QFilter("1", "!=", 1);
        }
        // Loads the id and file version id of every exception row for the warned records, then
        // keeps only rows whose file version is in the authorized set, collecting both the row ids
        // and their file ids.
        DynamicObjectCollection dclFileExpDys = HRBaseServiceHelper.create("hcsi_dclfileexp")
                .queryOriginalCollection("id,sinsurfilev.id", filter.toArray());
        Set<Long> lastDclFileExpIds = new HashSet<>(64);
        Set<Long> lastFileVIds = new HashSet<>(64);
        if (dclFileExpDys != null) {
            for (DynamicObject dclFileExpDy : dclFileExpDys) {
                if (authedSinsurFileIds.contains(dclFileExpDy.getLong("sinsurfilev.id"))) {
                    lastDclFileExpIds.add(dclFileExpDy.getLong("id"));
                    lastFileVIds.add(dclFileExpDy.getLong("sinsurfilev.id"));
                }
            }
        }
        // Under 100000 matched rows, the result is a fresh id-in filter that replaces the caller's
        // filter. Otherwise the file-version clause is ANDed onto the passed filter object itself.
        if (lastDclFileExpIds.size() < 100000) {
            filter = new QFilter("id", "in", lastDclFileExpIds);
        } else {
            filter.and("sinsurfilev", "in", lastFileVIds);
        }
        log.info("DclRecordHelper.getDetailDclFileExpFilter: id size is {}, insurance file size is {}",
                lastDclFileExpIds.size(), lastFileVIds.size());
        return filter;
    }

    public static Optional<List<Long>> getDclRecordPermOrgs() {
        // Null permission data and all-org permission both give an empty Optional, so callers
        // receive no org list to apply in either case.
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31",
                "2AXKDRPJUQ77", "hcsi_dclrecord", "47150e89000000ac");
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return Optional.empty();
        }

        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        // Logs the org ids as JSON; a null list from the permission result also ends as an empty
        // Optional.
        HttpUtils.logger.info("DclRecordHelper.getDclRecordPermOrgs: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
        return Optional.ofNullable(hasPermOrgs);
    }

    public static Optional<List<Long>> getDclPersonPermOrgs() {
        // Same as getDclRecordPermOrgs, but checked against hcsi_dclperson.
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31",
                "2AXKDRPJUQ77", "hcsi_dclperson", "47150e89000000ac");
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return Optional.empty();
        }

        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        HttpUtils.logger.info("DclRecordHelper.getDclPersonPermOrgs: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
        return Optional.ofNullable(hasPermOrgs);
    }

    public static Optional<Pair<String, String>> getLockedAndCurrOpName(
            String entityName, Object pkId, String operateKey) {
        // Returns a pair of locked operation name and current operation name when the lock lookup
        // succeeds, and an empty Optional when it does not.
        BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo(
                entityName, String.valueOf(pkId), operateKey);
        Set<String> allLockKeys = MutexServiceHelper.getDataEntityNetCtrlOperate(entityName);
        if (lockInfo.isSuccess()) {
            String currOpName = MutexServiceHelper.getOperateName(entityName, operateKey);
            // The locked name is filled only when lock data exists and its opKey is one of the
            // entity's network-controlled operations. Otherwise the pair's first element is null
            // and the current name is still given.
            if (lockInfo.getData() != null && allLockKeys.contains(lockInfo.getData().getOpKey())) {
                String lockedOpName = MutexServiceHelper.getOperateName(entityName, lockInfo.getData().getOpKey());
                return Optional.of(new Pair<>(lockedOpName, currOpName));
            } else {
                return Optional.of(new Pair<>(null, currOpName));
            }
        }

        return Optional.empty();
    }
}
