/*
 * onMessage reads the batch, the task's per-payer configuration and an optional insured-type
 * filter from the record's SITAppCache. It then builds unsaved hcsi_calperson objects through
 * calculate and addItems and saves them in one transaction. Finally it passes success and fail
 * counts to countAndFinish. That cache also holds the state shared between consumers: progress, a
 * per-report done counter and the opKey. countAndFinish updates the counters under a DLock keyed
 * by record id, so concurrent batches of one record add up correctly. Only the call that brings
 * the done count up to the report's file count finalizes the report and task and releases the task
 * lock.
 */
package kd.sit.hcsi.business.cal.mq;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.file.SinsurPersonServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.entity.social.StandardDimensionResultDTO;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 社保计算批次消息消费：按 BatchSocialCalPublisher 的消息 {recordId, batchId} 从 SITAppCache(recordId) 取出批次档案
 * 与任务的计算配置，计算每个档案版本的险种项目并写入社保计算明细；生成记录的最后一个批次完成时结束生成记录、
 * 更新任务人数并释放任务锁
 */
public class BatchSocialCalConsumer implements MessageConsumer {

    private static final Log LOG = LogFactory.getLog(BatchSocialCalConsumer.class);

    private static final String TASK_ENTITY = "hcsi_sinsurtask";

    /**
     * Data-source codes whose item value is taken from the values already collected (standard and
     * base) instead of evaluating the item's calculation rule.
     */
    private static final Set<String> FETCH_DATA_SRC = new HashSet<>(Arrays.asList("T", "P", "U"));

    /**
     * A detail is adjustable when any entry has one of these sources. addItems also writes "R" for
     * items that carry an adjustment value.
     */
    private static final Set<String> ADJUST_DATA_SRC = new HashSet<>(Arrays.asList("C", "R"));

    @Override
    public void onMessage(Object message, String messageId) {
        // The message must be a map holding the record id and batch id keys used by
        // SocialInsuranceCalHelper.
        Map<String, Object> param = (Map<String, Object>) message;
        String recordId = (String) param.get(SocialInsuranceCalHelper.RECORD_ID);
        ISITAppCache cache = SITAppCache.get(recordId);
        // The batch is cached as a Base64 string under its batch id. When it is missing, the
        // method logs and returns before countAndFinish, so this batch is never counted toward the
        // record's progress.
        CalTaskBatchDTO batch = SerializationUtils.deSerializeFromBase64(cache.get((String) param.get(SocialInsuranceCalHelper.BATCH_ID), String.class));
        if (batch == null) {
            LOG.error("BatchSocialCalConsumer.onMessage: no batch cached, message is {}", param);
            return;
        }
        long taskId = batch.getSocialTaskId();
        // The per-task config list is cached under the task id and indexed here by welfare payer
        // id. A later entry replaces an earlier one for the same payer. With no list, every detail
        // gets no items and status "1".
        List<PreCalCfgDTO> preCalCfgDTOs = SerializationUtils.deSerializeFromBase64(cache.get(String.valueOf(taskId), String.class));
        Map<Long, PreCalCfgDTO> payerCfgMap = new HashMap<>(16);
        if (preCalCfgDTOs != null) {
            preCalCfgDTOs.forEach(cfg -> payerCfgMap.put(cfg.getWelfarePayerId(), cfg));
        }
        // 键与 AbsCalService.packageData 写入时一样用 MessageFormat 生成
        Collection<Object> typeIds = cache.get(MessageFormat.format("welfareTypeIdSet_{0}", taskId), List.class);
        // A null set means no type filter, so every insured type in the standard is calculated.
        // Elements go through their string form so any numeric element type ends up as a Long.
        Set<Long> welfareTypeIds = null;
        if (typeIds != null) {
            welfareTypeIds = new HashSet<>(typeIds.size());
            for (Object typeId : typeIds) {
                welfareTypeIds.add(Long.valueOf(String.valueOf(typeId)));
            }
        }
        DynamicObject taskDy = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
        List<DynamicObject> calPersons = calculate(batch, taskDy, payerCfgMap, welfareTypeIds);
        // Details with calstatus "1" (no item value) count as failures even when the save
        // succeeds.
        int fail = (int) calPersons.stream().filter(calPerson -> "1".equals(calPerson.getString("calstatus"))).count();
        // Save runs in a required transaction. On an exception the transaction is marked for
        // rollback and the whole batch is counted as failed.
        try (TXHandle txHandle = TX.required()) {
            try {
                SocialInsuranceCalHelper.CAL_PERSON_HELPER.save(calPersons.toArray(new DynamicObject[0]));
            } catch (Exception exception) {
                txHandle.markRollback();
                LOG.error("BatchSocialCalConsumer.onMessage: save failed, ", exception);
                fail = calPersons.size();
            }
        }
        // 保存失败时整批计为失败，生成记录仍可结束
        countAndFinish(recordId, cache, batch, calPersons.size() - fail, fail);
    }

    /**
     * 逐个档案版本计算：取自档案（参保基数）与参保标准（按人员的户籍类型与人员类别）的项目值，
     * 再按计算规则（如 101*102+0）依次计算，useRoundType 时按参保标准的舍位方式取值
     */
    private static List<DynamicObject> calculate(CalTaskBatchDTO batch, DynamicObject taskDy, Map<Long, PreCalCfgDTO> payerCfgMap,
                                                 Set<Long> welfareTypeIds) {
        // Maps each file version id to the batch map key it came from. That key is used as the
        // file boid for base values and adjustments.
        Map<Long, Long> fileVIdBoIdMap = new LinkedHashMap<>(batch.getInsuredFileIdDetailMap().size());
        for (Map.Entry<Long, CalSocialDetailDTO> entry : batch.getInsuredFileIdDetailMap().entrySet()) {
            fileVIdBoIdMap.put(entry.getValue().getFileVId(), entry.getKey());
        }
        DynamicObject[] fileVDys = new HRBaseServiceHelper("hcsi_sinsurfile").loadDynamicObjectArray(fileVIdBoIdMap.keySet().toArray());
        Map<Long, DynamicObject> sinsurPersonMap = getSinsurPersonMap(fileVIdBoIdMap.keySet(), batch.getPeriodEndDate());
        // Keys are "boid_typeId", the same form the per-detail lookup builds further down.
        Map<String, Map<Long, BigDecimal>> baseValueMap = getBaseValueMap(fileVIdBoIdMap.values(), batch.getPeriodEndDate());
        Set<Long> itemIds = getAllItemIds(payerCfgMap.values());
        Map<Long, InsuredStandard> itemInfo = SocialInsuranceCalHelper.getItemInfo(itemIds);
        // 重新计算时保留的调整数据（见 updateTaskReportAndCalPerson）
        Map<Long, Map<Long, Object>> adjValueMap = AdjustDataHelper.assembleAdjustDataMap(taskDy.getLong("id"), fileVIdBoIdMap.values(), itemIds);
        List<DynamicObject> calPersons = new ArrayList<>(fileVDys.length);
        for (DynamicObject fileVDy : fileVDys) {
            DynamicObject calPerson = SocialInsuranceCalHelper.CAL_PERSON_HELPER.generateEmptyDynamicObject();
            calPerson.set("sinsurtask", taskDy.getLong("id"));
            calPerson.set("sinsurfilev", fileVDy.getLong("id"));
            calPerson.set("employee", fileVDy.getDynamicObject("employee"));
            calPerson.set("sinsurperiod", batch.getInsuredPeriodId());
            calPerson.set("welfarepayer", fileVDy.getLong("welfarepayer.id"));
            calPerson.set("org", taskDy.getLong("org.id"));
            calPerson.set("filenumberdb", fileVDy.getString("number"));
            calPerson.set("namedb", fileVDy.getString("person.name"));
            String empNumber = fileVDy.getString("employee.empnumber");
            // Falls back to the person number when the employee number is null or empty.
            calPerson.set("empnumberdb", empNumber == null || empNumber.isEmpty() ? fileVDy.getString("person.number") : empNumber);
            calPerson.set("pushstatus", "notpush");
            DynamicObject sinsurPerson = sinsurPersonMap.get(fileVDy.getLong("id"));
            // Without a matched person, 0 is used for both ids. The dimension lookup then finds
            // whatever the table holds for (0, 0).
            long registerTypeId = sinsurPerson == null ? 0L : sinsurPerson.getLong("registertype.id");
            long categoryId = sinsurPerson == null ? 0L : sinsurPerson.getLong("category.id");
            PreCalCfgDTO cfg = payerCfgMap.get(fileVDy.getLong("welfarepayer.id"));
            boolean hasValue = false;
            if (cfg != null) {
                // Walks every standard and table of the payer's configuration. sinsurstdv is
                // overwritten for each kept table, so the last standard version processed is the
                // one stored.
                for (InsuredStandardDTO std : cfg.getInsuredStandardMap().values()) {
                    for (InsuredStandardTableDTO table : std.getInsuredStandardTableMap().values()) {
                        Long typeId = table.getInsuredTypeId();
                        if (welfareTypeIds != null && !welfareTypeIds.contains(typeId)) {
                            continue;
                        }
                        calPerson.set("sinsurstdv", std.getVid());
                        Map<Long, StandardDimensionResultDTO> stdValues = getStdValues(table, registerTypeId, categoryId);
                        Map<Long, BigDecimal> baseValues = baseValueMap.getOrDefault(fileVDy.getLong("boid") + "_" + typeId, new HashMap<>(0));
                        // OR-ed across tables, so a detail succeeds when any table yields at least
                        // one non-null item value.
                        hasValue |= addItems(calPerson, cfg.getInsuredParamConfigMap().get(typeId), stdValues, baseValues, itemInfo,
                                adjValueMap.get(fileVDy.getLong("boid")));
                    }
                }
            }
            // 与 SinsurCalPersonAdjustStatusUpdateTask 相同：存在数据来源为计算或调整的项目时可调整
            calPerson.set("isadjust", calPerson.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(entry -> ADJUST_DATA_SRC.contains(entry.getString("datasrc"))));
            // "0" means calculated and "1" means failed. onMessage counts the "1" details as
            // failures.
            calPerson.set("calstatus", hasValue ? "0" : "1");
            calPersons.add(calPerson);
        }
        return calPersons;
    }

    /**
     * 一个保险类型的项目：先取参保标准与参保基数的值，再按参数配置的顺序（基数上下限、取自档案项、计算项）计算，
     * 写入明细分录，有调整数据的项目取调整值（数据来源 R，与 AdjustDataService.saveAdjustData 一致）；返回是否有项目取到值
     */
    private static boolean addItems(DynamicObject calPerson, InsuredParamConfigDTO paramConfig, Map<Long, StandardDimensionResultDTO> stdValues,
                                    Map<Long, BigDecimal> baseValues, Map<Long, InsuredStandard> itemInfo, Map<Long, Object> adjValues) {
        // Insertion order sets evaluation and entry order. Standard values come first, in item id
        // order; base values then overwrite the same ids; then the configured results follow in
        // map order. Each rule sees the results computed before it.
        Map<Long, BigDecimal> values = new LinkedHashMap<>(16);
        Map<Long, String> dataSrcMap = new HashMap<>(16);
        stdValues.forEach((itemId, stdValue) -> values.put(itemId, stdValue.getItemValue()));
        values.putAll(baseValues);
        Long currencyId = paramConfig == null ? null : paramConfig.getCurrencyId();
        if (paramConfig != null && paramConfig.getParamConfigResultMap() != null) {
            for (InsuredParamConfigResultDTO result : paramConfig.getParamConfigResultMap().values()) {
                Long itemId = result.getInsuredItemId();
                // Fetch-source items keep the value already collected, which may be null. All
                // other items evaluate their rule against the values so far.
                BigDecimal value = FETCH_DATA_SRC.contains(result.getDataSource()) ? values.get(itemId) : evaluate(result.getCalRule(), values);
                StandardDimensionResultDTO stdValue = stdValues.get(itemId);
                // Rounding applies only when the result asks for it and the item also has a
                // standard value that supplies the round type.
                if (result.isUseRoundType() && stdValue != null) {
                    value = TruncationEnum.getBigDecimalValue(value, stdValue.getRoundType());
                }
                values.put(itemId, value);
                dataSrcMap.put(itemId, result.getDataSource());
            }
        }
        boolean hasValue = false;
        DynamicObjectCollection entries = calPerson.getDynamicObjectCollection("entryentity");
        for (Map.Entry<Long, BigDecimal> itemValue : values.entrySet()) {
            InsuredStandard item = itemInfo.get(itemValue.getKey());
            // An adjustment value replaces the calculated value and marks the entry's source as
            // "R".
            BigDecimal adjValue = (BigDecimal) adjValues.get(itemValue.getKey());
            BigDecimal value = adjValue == null ? itemValue.getValue() : adjValue;
            // Number items store their value in numvalue and all others in amountvalue. The unused
            // column is 0, and a null value is stored as 0 with isnull true.
            boolean isNumber = item != null && SitDataTypeEnum.NUMBER.getId() == item.getDataTypeId();
            DynamicObject entry = entries.addNew();
            entry.set("insuranceitem", itemValue.getKey());
            entry.set("storagetype", isNumber ? "number" : "amount");
            entry.set("numvalue", isNumber && value != null ? value : BigDecimal.ZERO);
            entry.set("amountvalue", !isNumber && value != null ? value : BigDecimal.ZERO);
            entry.set("isnull", value == null);
            // Source precedence: "R" when adjusted, otherwise the configured data source,
            // otherwise the item's own source, otherwise null.
            entry.set("datasrc", adjValue != null ? "R" : dataSrcMap.getOrDefault(itemValue.getKey(), item == null ? null : item.getDataSrc()));
            entry.set("currency", currencyId);
            hasValue |= value != null;
        }
        return hasValue;
    }

    /**
     * 计算规则：项目id以 * 相乘、以 + 相加，0 或没有值的项目按 0 计；空白规则没有值
     */
    private static BigDecimal evaluate(String calRule, Map<Long, BigDecimal> values) {
        // A null or blank rule gives a null value rather than 0.
        if (calRule == null || calRule.trim().isEmpty()) {
            return null;
        }
        BigDecimal sum = BigDecimal.ZERO;
        // Example "101*102+0" with 101=5000 and 102=0.08: the first term gives 400. The term "0"
        // looks up item 0, finds nothing and gives 0, so the sum is 400. Only + and * are handled,
        // and a non-numeric token throws NumberFormatException.
        for (String term : calRule.split("\\+")) {
            BigDecimal product = BigDecimal.ONE;
            for (String itemId : term.split("\\*")) {
                BigDecimal value = values.get(Long.valueOf(itemId.trim()));
                product = product.multiply(value == null ? BigDecimal.ZERO : value);
            }
            sum = sum.add(product);
        }
        return sum;
    }

    /**
     * 参保标准的项目值（按项目id排序）：按标准维度时取人员户籍类型与人员类别对应的值，否则取全部
     */
    private static Map<Long, StandardDimensionResultDTO> getStdValues(InsuredStandardTableDTO table, long registerTypeId, long categoryId) {
        // TreeMap sorts by item id, which fixes the order of the standard items in the entries.
        Map<Long, StandardDimensionResultDTO> stdValues = new TreeMap<>();
        if (table.getDimensionResultTable() == null) {
            return stdValues;
        }
        // With the dimension flag set, only the cell for (registerTypeId, categoryId) is used.
        // Otherwise every cell is merged, and a later cell overwrites an earlier one for the same
        // item.
        if (Boolean.TRUE.equals(table.getStandardDimension())) {
            Map<Long, StandardDimensionResultDTO> dimValues = table.getDimensionResultTable().get(registerTypeId, categoryId);
            if (dimValues != null) {
                stdValues.putAll(dimValues);
            }
        } else {
            table.getDimensionResultTable().values().forEach(stdValues::putAll);
        }
        return stdValues;
    }

    /**
     * Union of item ids from every standard table and every param-config result. It drives the
     * item info and adjustment lookups.
     */
    private static Set<Long> getAllItemIds(Collection<PreCalCfgDTO> cfgs) {
        Set<Long> itemIds = new HashSet<>(16);
        for (PreCalCfgDTO cfg : cfgs) {
            cfg.getInsuredStandardMap().values().forEach(std -> std.getInsuredStandardTableMap().values()
                    .forEach(table -> itemIds.addAll(table.getInsuredItemIdSet())));
            cfg.getInsuredParamConfigMap().values().stream().filter(paramConfig -> paramConfig.getParamConfigResultMap() != null)
                    .forEach(paramConfig -> itemIds.addAll(paramConfig.getParamConfigResultMap().keySet()));
        }
        return itemIds;
    }

    /**
     * 档案版本对应的期间内社保人员版本（户籍类型、人员类别）
     */
    private static Map<Long, DynamicObject> getSinsurPersonMap(Collection<Long> fileVIds, Date periodEndDate) {
        // One request per file version id, all with the same period end date.
        List<Map<String, Object>> params = new ArrayList<>(fileVIds.size());
        for (Long fileVId : fileVIds) {
            Map<String, Object> param = new HashMap<>(4);
            param.put("fileVId", fileVId);
            param.put("periodEndDate", periodEndDate);
            params.add(param);
        }
        Map<Long, DynamicObject> sinsurPersonMap = new HashMap<>(fileVIds.size());
        for (Map<String, Object> param : SinsurPersonServiceHelper.getSinsurPersonByFileVIds(params)) {
            // Versions without a person are left out, so calculate falls back to 0 for both
            // dimension ids.
            if (param.get("sinsurPerson") != null) {
                sinsurPersonMap.put((Long) param.get("fileVId"), (DynamicObject) param.get("sinsurPerson"));
            }
        }
        return sinsurPersonMap;
    }

    /**
     * 期间结束日生效的参保基数：键为 档案boid_福利类型id，值为险种项目id与基数值
     */
    private static Map<String, Map<Long, BigDecimal>> getBaseValueMap(Collection<Long> fileBoIds, Date periodEndDate) {
        QFilter filter = new QFilter("sinsurfile", "in", fileBoIds);
        // The bsed ≤ end ≤ bsled range keeps base records whose effective span covers the period
        // end date.
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("bsed", "<=", periodEndDate);
        filter.and("bsled", ">=", periodEndDate);
        Map<String, Map<Long, BigDecimal>> baseValueMap = new HashMap<>(16);
        for (DynamicObject baseDy : new HRBaseServiceHelper("hcsi_sinsurbase").loadDynamicObjectArray(filter.toArray())) {
            // Base records sharing a file and welfare type merge into one map. Entries with a null
            // numvalue are skipped, so those items take no base value.
            Map<Long, BigDecimal> values = baseValueMap.computeIfAbsent(baseDy.getLong("sinsurfile.id") + "_" + baseDy.getLong("welfaretype.id"),
                    key -> new HashMap<>(8));
            for (DynamicObject entry : baseDy.getDynamicObjectCollection("entryentity")) {
                if (entry.get("numvalue") != null) {
                    values.put(entry.getLong("insuranceitem.id"), entry.getBigDecimal("numvalue"));
                }
            }
        }
        return baseValueMap;
    }

    /**
     * 计入进度并在生成记录的全部档案计算完成时结束生成记录、更新任务人数与险种项目、按缓存的 opKey 释放任务锁
     */
    private static void countAndFinish(String recordId, ISITAppCache cache, CalTaskBatchDTO batch, int success, int fail) {
        // The lock is keyed by record id and serializes the read-modify-write of the progress and
        // done counters. try-with-resources releases it on every path, including the early return.
        try (DLock lock = DLock.create("hcsi_batchsocialcal_" + recordId)) {
            lock.lock();
            String progressKey = String.format(Locale.ROOT, "CalTaskProgress_%s", recordId);
            CalTaskProgressInfoDTO progressInfo = cache.get(progressKey, CalTaskProgressInfoDTO.class);
            if (progressInfo != null) {
                progressInfo.setSuccess(progressInfo.getSuccess() + success);
                progressInfo.setFail(progressInfo.getFail() + fail);
                // Status becomes 2 once success plus fail reaches the total, counting every batch
                // of the record.
                if (progressInfo.getSuccess() + progressInfo.getFail() >= progressInfo.getTotal()) {
                    progressInfo.setStatus(2);
                }
                cache.put(progressKey, progressInfo);
            }
            // Counter per report, summed across batches. Example: filecount 300 with batches of
            // 100 finishes on the third batch.
            String reportDoneKey = "CalReportDone_" + batch.getReportId();
            Integer done = cache.get(reportDoneKey, Integer.class);
            int fileCount = (done == null ? 0 : done) + success + fail;
            cache.put(reportDoneKey, fileCount);
            DynamicObject reportDy = SocialInsuranceCalHelper.REPORT_HELPER.loadSingle(batch.getReportId());
            // Returns early while the report is missing or not yet complete. Only the call that
            // reaches filecount goes on.
            if (reportDy == null || fileCount < reportDy.getInt("filecount")) {
                return;
            }
            reportDy.set("genstatus", "1");
            // filecount is overwritten with the counted total, which can exceed the planned count.
            reportDy.set("filecount", fileCount);
            reportDy.set("endtime", new Date());
            reportDy.set("genduration", SocialInsuranceCalHelper.getTimeStr(reportDy.getDate("starttime"), reportDy.getDate("endtime")));
            SocialInsuranceCalHelper.REPORT_HELPER.saveOne(reportDy);
            long taskId = batch.getSocialTaskId();
            DynamicObject taskDy = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
            // The person count covers every saved detail of the task across all batches, not just
            // this one.
            int personCount = SocialInsuranceCalHelper.CAL_PERSON_HELPER.count("hcsi_calperson", new QFilter("sinsurtask", "=", taskId).toArray());
            taskDy.set("personcount", personCount);
            SocialInsuranceCalHelper.updateCompanyInsuranceItemBy(taskDy, null, personCount);
            releaseLock(cache, String.valueOf(taskId));
        }
    }

    private static void releaseLock(ISITAppCache cache, String taskId) {
        // The opKey is read from the record's cache.
        String opKey = cache.get("opKey", String.class);
        // 未经检查线程（直接调用计算服务）时没有缓存的 opKey，按任务当前的锁释放
        if (opKey == null) {
            BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo(TASK_ENTITY, taskId, null);
            opKey = lockInfo.isSuccess() ? lockInfo.getData().getOpKey() : null;
        }
        // When no opKey is found in the cache or from the current lock, nothing is released.
        if (opKey != null) {
            MutexServiceHelper.release(TASK_ENTITY, taskId, opKey);
        }
    }
}
