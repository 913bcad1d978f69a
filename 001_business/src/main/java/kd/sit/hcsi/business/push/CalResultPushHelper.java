/*
 * Drives the push and recall of social insurance calculation results (hcsi_calperson) and keeps a
 * push log (hcsi_insurpushlog) in step with them. checkPushedCalPersonDys filters the requested
 * results by status. generatePushRecordAndUpdatePersons then creates one log, marks the results
 * pushing or recalling, caches the task ids under the log id and queues the result ids as batched
 * messages. updateLog folds each batch's successes and failures into that log under a per-log
 * distributed lock, adds detail rows and final result statuses, and once success plus fail equals
 * total it recomputes task statuses and releases the task mutexes. rePushFailedLog resends or
 * fails logs left unfinished, and getCalPersonByIds builds map views of results around two
 * extension points.
 */
package kd.sit.hcsi.business.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService;
import kd.sdk.sit.hcsi.common.events.insurancedata.AfterInsuranceDataListEvent;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.insurancedata.service.InsuranceDataSynExtService;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * 业务接口：计算结果推送/撤回及推送日志处理
 */
public class CalResultPushHelper {
    private static final Log log = LogFactory.getLog(CalResultPushHelper.class);


    /**
     * Returns one map per found result with keys id, filenumber, employee, person,
     * sinsurperiodnumber, perioddate, batchid and entryentity, the last being a list of item maps.
     * Ids with no row yield no map, and the order follows the query rather than the input list.
     */
    public static List<Map<String,Object>> getCalPersonByIds(List<Long> ids){
        List<Map<String,Object>> results = new ArrayList<>(ids.size());
        // An empty id list returns the empty list before either extension point is invoked.
        if (ids.size()==0){
            return results;
        }
        Set<String> selectFieldSet = new HashSet<>(16);
        // The first extension point receives a mutable field set, and whatever it holds afterwards
        // is appended to the base select list.
        AfterInsuranceDataListEvent buildSelectFieldEvent = new AfterInsuranceDataListEvent(selectFieldSet,null,null);
        invokeBeforeSelectFields(buildSelectFieldEvent);
        // Re-read from the event, since the extension may replace the set rather than fill it.
        selectFieldSet = buildSelectFieldEvent.getSelectFieldSet();
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        String fields = "id,sinsurfilev.number,employee.id,employee.person.id,sinsurperiod.number,sinsurperiod.perioddate," +
                "batchid,entryentity,entryentity.seq,entryentity.insuranceitem,entryentity.numvalue,entryentity.amountvalue," +
                "entryentity.isnull,entryentity.currency,entryentity.storagetype";
        String queryField = buildSelectFields(fields,selectFieldSet);
        // Extra fields are only fetched here; copying them into the maps is left to the second
        // extension point, which also receives the raw entities.
        DynamicObject[] dynamicObjects = calpersonHelper.query(queryField,new QFilter("id", "in", ids).toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String,Object> data = new HashMap<>(16);
            data.put("id",dynamicObject.getLong("id"));
            data.put("filenumber",dynamicObject.getString("sinsurfilev.number"));
            data.put("employee",dynamicObject.getLong("employee.id"));
            data.put("person",dynamicObject.getLong("employee.person.id"));
            data.put("sinsurperiodnumber",dynamicObject.get("sinsurperiod.number"));
            data.put("perioddate",dynamicObject.getDate("sinsurperiod.perioddate"));
            data.put("batchid",dynamicObject.getString("batchid"));
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            List<Map<String,Object>> entryentityList = new ArrayList<>(10);
            // The entry list is put into the map before it is filled, so it is the same list the
            // loop below appends to.
            data.put("entryentity",entryentityList);
            for (DynamicObject entry : entryentity) {
                Map<String,Object> entrydata = new HashMap<>(16);
                entrydata.put("seq",entry.getInt("seq"));
                // Item and currency are reference fields, so their ids are read through the .id
                // sub-property.
                entrydata.put("insuranceitem",entry.getLong("insuranceitem.id"));
                entrydata.put("numvalue",entry.getBigDecimal("numvalue"));
                entrydata.put("amountvalue",entry.getBigDecimal("amountvalue"));
                entrydata.put("isnull",entry.getBoolean("isnull"));
                entrydata.put("currency",entry.getLong("currency.id"));
                entrydata.put("storagetype",entry.getString("storagetype"));

                entryentityList.add(entrydata);
            }
            results.add(data);
        }
        //第二个插件点
        //传入数据和查出的实体
        AfterInsuranceDataListEvent afterInsuranceDataListEvent = new AfterInsuranceDataListEvent(null,results,dynamicObjects);
        invokeAfterInsuranceDataList(afterInsuranceDataListEvent);
        //可能修改数据结果集
        results = afterInsuranceDataListEvent.getInsuranceDataList();
        return results;
    }
    /**
     * Appends each extra field after a comma: base "id,batchid" with set {x} gives "id,batchid,x".
     * A null or empty set returns the base unchanged. The set's iteration order decides the order
     * of appended fields, and duplicates of base fields are not removed.
     */
    private static String buildSelectFields(String fields, Set<String> selectFieldSet) {
        if(selectFieldSet == null || selectFieldSet.size() == 0){
            return fields;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(fields);
        for (String fieldStr : selectFieldSet) {
            sb.append(',').append(fieldStr);
        }
        return sb.toString();
    }

    /**
     * Wraps the default InsuranceDataSynExtService in a plugin proxy bound to the
     * beforeBuildSelectFields extension point and runs that hook through it; the lambda returns
     * null only because the proxy call expects a result.
     */
    private static void invokeBeforeSelectFields(AfterInsuranceDataListEvent args) {
        IInsuranceDataSynExtService extService = new InsuranceDataSynExtService();
        HRPluginProxy<IInsuranceDataSynExtService> hrPluginProxy =HRPlugInProxyFactory.create(extService,
                IInsuranceDataSynExtService.class,"kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService#beforeBuildSelectFields",
                null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.beforeBuildSelectFields(args);
            return null;
        });
    }
    /**
     * Same proxy pattern as invokeBeforeSelectFields, bound to the afterInsuranceDataList
     * extension point.
     */
    private static void invokeAfterInsuranceDataList(AfterInsuranceDataListEvent args) {
        IInsuranceDataSynExtService extService = new InsuranceDataSynExtService();
        HRPluginProxy<IInsuranceDataSynExtService> hrPluginProxy =HRPlugInProxyFactory.create(extService,
                IInsuranceDataSynExtService.class,"kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService#afterInsuranceDataList",
                null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.afterInsuranceDataList(args);
            return null;
        });
    }

    /**
     * Returns at once, because publishing runs as a one-off task on a named thread pool. Publish
     * errors are therefore not thrown back to the caller, including the transaction code in
     * generatePushRecordAndUpdatePersons.
     */
    public static void sendPushMsg(List<Long> ids,String type,Long logId,String withholdtype,String withholddate){
        //结果推送消息总线异步线程
        ThreadPools.executeOnce("INSURANCE_CALRESULT_PUSHMSG_POOL_ASYNC", () -> {
            //分批发送
            List<List<Long>> subList = Lists.partition(ids, 500);
            // One publisher serves every batch and is closed in finally. A publish that throws
            // stops the remaining batches.
            MessagePublisher publisher = MQFactory.get().createSimplePublisher("swc","hsas_insurancedata_queue");
            try {
                for (List<Long> batchIds : subList) {
                    // Each message carries its batch ids plus the type, the log id and both
                    // withholding values, so its results can be attributed back to the same push
                    // log.
                    Map<String ,Object> params = new HashMap<>(16);
                    params.put("ids",batchIds);
                    params.put("type",type);
                    params.put("logId",logId);
                    params.put("withholdtype",withholdtype);
                    params.put("withholddate",withholddate);
                    publisher.publish(params);
                }
            } finally {
                publisher.close();
            }
        });
    }

    /**
     * 更新推送日志
     *
     * @param pushType 推送类型
     * @param successIds 推送成功
     * @param failReasonMap 推送失败记录原因
     * @param logId 日志ID
     */
    public static void updateLog(String pushType, List<Long> successIds,Map<Long,String> failReasonMap, Long logId) {
        // The key is per log. Batches of different logs update in parallel, while batches of one
        // log are serialized, which protects the read-add-write of the counters in updateLogField.
        String lockKey = String.format(Locale.ROOT, "update_hcsi_pushlog_%s", logId);
        DLock lock = DLock.create(lockKey);

        try {
            // Waits up to 300000 for the lock. On timeout the batch is only logged and its counts
            // are never added to the log.
            if (lock.tryLock(300000L)) {
                HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
                DynamicObject pushLog = logHelper.queryOne(logId);
                // 获取汇总数量
                updateLogField(successIds, failReasonMap, pushLog);

                HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
                //获取所有计算结果（日志明细数据来源）
                List<Long> calpersonIds = new ArrayList<>(successIds);
                if (failReasonMap != null && failReasonMap.size() >0){
                    calpersonIds.addAll(failReasonMap.keySet());
                }
                // These entities are changed in memory by addLogEntry and saved in the transaction
                // below.
                DynamicObject[] calpersons = getCalpersonInfoForLogEntry(calpersonHelper, calpersonIds);
                // 添加日志明细并更新计算结果推送状态
                addLogEntry(pushType, successIds, failReasonMap, pushLog, calpersonHelper, calpersons);
                // The log counts, the log entry rows and the result statuses are saved together in
                // their own transaction. A failure rolls back all of them and ends this update.
                TXHandle txHandle = TX.requiresNew();
                try{
                    logHelper.updateOne(pushLog);
                    calpersonHelper.update(calpersons);
                } catch (Exception e){
                    txHandle.markRollback();
                    log.error("更新推送日志报错：", e);
                    // The rethrow is caught by the outer catch, so nothing from this batch is
                    // saved and the completion check below is skipped.
                    throw e;
                } finally {
                    txHandle.close();
                }

                // 判断处理状态
                int total = pushLog.getInt("total");
                int success = pushLog.getInt("success");
                int fail = pushLog.getInt("fail");

                if (total == success + fail) {
                    // The task ids were cached under the same key by
                    // generatePushRecordAndUpdatePersons. If the entry is gone, the value is null
                    // and the loop below releases no mutex.
                    List<Long> taskIds = (List)SITAppCache.get("hcsi").get(String.format(Locale.ROOT, "log_with_tasks_cache_%s", logId), List.class);
                    updateInsurTaskPushStatusAndCount(taskIds);
                    if(taskIds != null){
                        for (Object taskId : taskIds) {
                            // Type "1" releases the push mutex of each task, and any other type
                            // releases the unpush mutex.
                            if(SITStringUtils.equals(pushType,"1")){
                                MutexHelper.release("hcsi_sinsurtask","donothing_push", String.valueOf(taskId));
                            } else {
                                MutexHelper.release("hcsi_sinsurtask","donothing_unpush", String.valueOf(taskId));
                            }
                        }
                    }
                }
            } else {
                log.error("获取分布式锁超时");
            }
        } catch (Exception ex){
            log.error("更新推送日志报错", ex);
        } finally {
            // Runs whether or not the lock was obtained.
            lock.close();
        }
    }

    /**
     * 修改任务的推送状态和推送次数
     *
     * @param sinsurTaskIds 社保缴纳任务 id 集合
     */
    private static void updateInsurTaskPushStatusAndCount(Collection<Long> sinsurTaskIds) {
        // Recomputes each task's pushcount and pushstatus from the current statuses of all its
        // results, so the values reflect results from every log, not only the one just finished.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask", "in", sinsurTaskIds);
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("sinsurtask.id,pushstatus", new QFilter[]{filter});
        // If no result belongs to the tasks, the tasks are left untouched.
        if (CollectionUtils.isEmpty(calPersons)) {
            return;
        }
        Map<Long, Set<String>> pushStatusMap = new HashedMap(sinsurTaskIds.size());
        Map<Long, Integer> pushedCountMap = new HashedMap(sinsurTaskIds.size());

        // 构建任务下个人的推送状态维度和已推送人数
        for (DynamicObject calPerson : calPersons) {
            String pushStatus = calPerson.getString("pushstatus");
            Long sinsurTaskId = calPerson.getLong("sinsurtask.id");
            Set<String> pushStatusSet = pushStatusMap.computeIfAbsent(sinsurTaskId, (key) -> {
                return new HashSet(3);
            });
            pushStatusSet.add(pushStatus);
            // Only results in pushed state count towards pushcount.
            if ("pushed".equals(pushStatus)) {
                pushedCountMap.put(sinsurTaskId, pushedCountMap.getOrDefault(sinsurTaskId, 0) + 1);
            }
        }

        helper.setEntityName("hcsi_sinsurtask");
        DynamicObject[] sinsurTasks = helper.query("id,pushstatus,pushcount", new QFilter[]{new QFilter("id", "in", sinsurTaskIds)});
        if (sinsurTasks != null && sinsurTasks.length != 0) {
            for (DynamicObject sinsurTask : sinsurTasks) {
                Long sinsurTaskId = sinsurTask.getLong("id");
                // A task with no pushed result gets 0 rather than keeping its old count.
                sinsurTask.set("pushcount", pushedCountMap.getOrDefault(sinsurTaskId, 0));
                Set<String> pushStatusSet = pushStatusMap.getOrDefault(sinsurTaskId, new HashSet(0));
                // The rule depends on the set of distinct result statuses. An empty set or only
                // notpush gives "0", only pushed gives "2", and anything else, such as {pushed,
                // notpush} or {pushing}, gives "1".
                if (pushStatusSet.size() != 0 && (pushStatusSet.size() != 1 || !pushStatusSet.contains("notpush"))) {
                    if (pushStatusSet.size() == 1 && pushStatusSet.contains("pushed")) {
                        sinsurTask.set("pushstatus", "2");
                    } else {
                        sinsurTask.set("pushstatus", "1");
                    }
                } else {
                    sinsurTask.set("pushstatus", "0");
                }
            }

            helper.save(sinsurTasks);
        }
    }

    /**
     * Adds this batch to the stored counters in memory and keeps total as created. Example: stored
     * success 3 and fail 2, with 4 success ids and 1 failure, gives success 7 and fail 3.
     */
    private static void updateLogField(List<Long> successIds, Map<Long,String> failReasonMap, DynamicObject pushLog) {
        int total = pushLog.getInt("total");
        int success = pushLog.getInt("success");
        int fail = pushLog.getInt("fail");
        // 获取汇总数量
        success = successIds.size() + success;
        // A null failure map adds nothing to fail.
        if (failReasonMap != null){
            fail = fail + failReasonMap.size();
        }
        // 更新字段
        pushLog.set("total", total);
        pushLog.set("success", success);
        pushLog.set("fail", fail);
        pushLog.set("modifytime", new Date());
        // When the counts equal the total, the log gets an end time and pushstatus "1", matching
        // the check updateLog applies after saving.
        if (total == success + fail) {
            pushLog.set("endtime", new Date());
            pushLog.set("pushstatus", "1");
        }
    }

    /**
     * Adds detail rows to the in-memory log and sets each result's status, but saves nothing. A
     * type other than "1" or "2" changes neither the log nor the results.
     */
    private static void addLogEntry(String type, List<Long> successIds, Map<Long,String> failReasonMap, DynamicObject pushLog, HRBaseServiceHelper calpersonHelper, DynamicObject[] calpersons) {
        MainEntityType metatype = (MainEntityType)EntityMetadataCache.getDataEntityType("hcsi_insurpushlog");
        //获取明细集合
        switch (type) {
            //推送业务
            case "1":
                EntityType entityType =metatype.getAllEntities().get("pushfailentity");
                DynamicObjectCollection pushfailentity = pushLog.getDynamicObjectCollection("pushfailentity");
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");
                    // Any result missing from the failure map is treated as a success. In a push,
                    // only failures get a detail row.
                    if (failReasonMap != null && failReasonMap.containsKey(id)){
                        //推送失败的记录添加失败推送日志条目
                        DynamicObject instance = (DynamicObject) entityType.createInstance();
                        instance.set("pushfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("pushfailemployee", calperson.getLong("employee.id"));
                        instance.set("pushfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("pushfailcalperson", calperson.getLong("id"));
                        instance.set("pushfailstatus", "0");
                        instance.set("pushfailreason", failReasonMap.get(calperson.getLong("id")));
                        // The batch id is copied into the row before it is cleared on the result,
                        // so the row keeps it.
                        instance.set("pushfailbatchid", calperson.getString("batchid"));
                        // A failed push returns the result to notpush, so it can be pushed again
                        // under a new batch.
                        calperson.set("pushstatus", "notpush");
                        calperson.set("batchid", null);
                        pushfailentity.add(instance);
                    } else {
                        //推送成功的记录更新为已推送
                        calperson.set("pushstatus", "pushed");
                    }
                }
                break;
            //取消推送业务
            case "2":
                entityType =metatype.getAllEntities().get("calllentity");
                EntityType entityType2 =metatype.getAllEntities().get("callfailentity");
                DynamicObjectCollection rows = pushLog.getDynamicObjectCollection("calllentity");
                DynamicObjectCollection rows2 = pushLog.getDynamicObjectCollection("callfailentity");
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");
                    // In a recall, successes and failures both get rows, in separate collections,
                    // and a null reason counts as success.
                    String errMSg = failReasonMap==null?null:failReasonMap.get(id);
                    if (errMSg !=null){
                        //取消推送失败的添加失败日志条目
                        DynamicObject instance2 = (DynamicObject) entityType2.createInstance();
                        instance2.set("callfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance2.set("callfailemployee", calperson.getLong("employee.id"));
                        instance2.set("callfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance2.set("callfailcalperson", calperson.getLong("id"));
                        instance2.set("callfailstatus", "0");
                        instance2.set("callfailreason", errMSg);
                        instance2.set("callfailbatchid", calperson.getString("batchid"));
                        rows2.add(instance2);
                        //撤回失败，恢复为已推送
                        calperson.set("pushstatus","pushed");
                    }else {
                        //取消推送成功的添加成功日志条目
                        DynamicObject instance = (DynamicObject) entityType.createInstance();
                        instance.set("callsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("callemployee", calperson.getLong("employee.id"));
                        instance.set("callsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("callcalperson", calperson.getLong("id"));
                        instance.set("callstatus", "1");
                        // As in the push case, the batch id is recorded before it is cleared
                        // below.
                        instance.set("callbatchid", calperson.getString("batchid"));
                        rows.add(instance);

                        //撤回成功，恢复为未推送并清空批次
                        calperson.set("pushstatus", "notpush");
                        calperson.set("batchid", null);
                    }
                }
                break;
        }
    }
    /**
     * Loads only the fields addLogEntry reads, plus pushstatus, which it writes.
     */
    private static DynamicObject[] getCalpersonInfoForLogEntry(HRBaseServiceHelper calpersonHelper, Collection<Long> ids) {
        String select = "id,sinsurfilev.id,employee.id,sinsurperiod.id,batchid,pushstatus";
        DynamicObject[] calpersons = calpersonHelper.query(select, new QFilter("id", "in", ids).toArray());
        return calpersons;
    }

    /**
     * Formats the current time as a 14-digit yyyyMMddHHmmss string, using a new formatter on each
     * call.
     */
    private static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }


    /**
     * 处理推送请求，生成推送日志和更新计算结果推送状态
     *
     * @param pushType 推送类型
     * @param socInsurancePersonDys 计算结果
     * @param socInsuranceCalIds 本次请求推送的缴纳任务
     * @param withholdtype 代扣类型
     * @param withholddate 代扣日期
     */
    public static void generatePushRecordAndUpdatePersons(String pushType, DynamicObject[] socInsurancePersonDys, Collection<Long> socInsuranceCalIds, String withholdtype, String withholddate) {
        // 创建推送日志
        HRBaseServiceHelper pushLogHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        DynamicObject pushLogDy = pushLogHelper.generateEmptyDynamicObject();
        // The id is generated before saving, so it can be written to each result's pushlog and
        // used in the cache key and the messages.
        long logId = DB.genGlobalLongId();
        // The coding rule yields one batch id that is shared by the log number and, for pushes, by
        // every result's batchid.
        String batchId = CodeRuleHelper.getNumber(pushLogDy, null);
        // The array length becomes the log total that updateLog compares success plus fail
        // against.
        initPushLog(pushLogDy, logId, pushType, batchId, socInsurancePersonDys.length, withholdtype, withholddate);
        // 批量更新计算结果的推送状态
        updateInsurancePersonPushStatus(socInsurancePersonDys, pushType, pushLogDy.getLong("id"), batchId);
        // 保存推送日志和计算结果
        TXHandle txHandle = TX.requiresNew();
        try {
            // The log and the result statuses are committed together in a new transaction. On
            // failure both roll back, the exception propagates and no message is sent.
            pushLogHelper.saveOne(pushLogDy);
            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_calperson");
            personHelper.update(socInsurancePersonDys);
            //记录本次推送任务 缓存
            SITAppCache.get("hcsi").put(String.format(Locale.ROOT,"log_with_tasks_cache_%s",logId),socInsuranceCalIds);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        //批量发起推送消息提交到消息队列
        List<Long> personIds = Arrays.stream(socInsurancePersonDys).map(period -> period.getLong("id")).collect(Collectors.toList());
        sendPushMsg(personIds, pushType, logId, withholdtype, withholddate);
    }

    /**
     * A push sets pushing and the new batch id. A recall sets recalling and keeps the existing
     * batch id, which addLogEntry clears on a successful recall. Both link the result to the new
     * log.
     */
    private static void updateInsurancePersonPushStatus(DynamicObject[] socInsurancePersonDys, String pushType, long pushLogId, String batchId) {
        for (DynamicObject socInsurancePersonDy : socInsurancePersonDys) {
            if (SITStringUtils.equals(pushType, "1")) {
                socInsurancePersonDy.set("pushstatus", "pushing");
                socInsurancePersonDy.set("batchid", batchId);
            } else {
                socInsurancePersonDy.set("pushstatus", "recalling");
            }
            socInsurancePersonDy.set("pushlog", pushLogId);
        }
    }

    private static void initPushLog(DynamicObject pushLogDy, long logId, String pushType, String batchId, int personAccount, String withholdtype, String withholddateStr) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        // The number is P or R followed by the batch id, and any other type leaves the number
        // unset.
        if (SITStringUtils.equals(pushType, "1")) {
            pushLogDy.set("number", "P" + batchId);
        } else if (SITStringUtils.equals(pushType, "2")) {
            pushLogDy.set("number", "R" + batchId);
        }
        pushLogDy.set("id", logId);
        pushLogDy.set("pushtype", pushType);
        // Starts with pushstatus "0" and zero counters; rePushFailedLog picks up logs that stay at
        // "0".
        pushLogDy.set("pushstatus", "0");
        pushLogDy.set("total", personAccount);
        pushLogDy.set("success", 0);
        pushLogDy.set("fail", 0);
        pushLogDy.set("creator", currUserId);
        pushLogDy.set("starttime", currentDate);
        pushLogDy.set("batchid", batchId);
        pushLogDy.set("modifier", currUserId);
        pushLogDy.set("modifytime", currentDate);
        pushLogDy.set("createtime", currentDate);
        pushLogDy.set("withholdtype", withholdtype);
        Date withholddate = null;
        // A null or empty string leaves withholddate null. An unparsable one aborts creation with
        // a KDBizException carrying the parse message.
        if (SITStringUtils.isNotEmpty(withholddateStr)) {
            try {
                withholddate = SITDateTimeUtils.parseDate(withholddateStr, "yyyy-MM");
            } catch (ParseException e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }
        pushLogDy.set("withholddate", withholddate);
        // repushnum starts at 0 and is raised by resendLogMsg.
        pushLogDy.set("repushnum", 0);
    }


    /**
     * 校验待推送的计算结果集合
     *
     * @param calPersonIds        待推送的计算结果集合
     * @param pushType            推送类型 1： 推送； 2：撤回
     * @param couldPushedCalPersonDys  可推送的计算结果(等会需要更新的计算结果)
     * @param entityNumber        实体编码
     * @return 校验结果
     */
    public static ApiResult checkPushedCalPersonDys(Collection<Long> calPersonIds, String pushType, List<DynamicObject> couldPushedCalPersonDys, String entityNumber) {
        // The error data object is attached up front, so callers can read errInfo and
        // errCalPeronIds from it whether the check passes or fails.
        ApiResult apiResult = new ApiResult();
        JSONObject errInfoJson = new JSONObject();
        apiResult.setData(errInfoJson);
        List<String> errorList = new ArrayList<>(10);
        List<Long> errCalPeronIds = new ArrayList<>(10);
        errInfoJson.put("errInfo", errorList);
        errInfoJson.put("errCalPeronIds", errCalPeronIds);
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // Ids with no matching row are absent from the query result, so they are neither accepted
        // nor reported.
        DynamicObject[] personDys = calPersonHelper.query("id,sinsurfilev.number,pushstatus,pushlog,batchid,calstatus,sinsurtask.id", filter.toArray());
        // 校验入参
        if (personDys == null || personDys.length == 0 || !KDSocInsuranceSdkHelper.PUSH_AND_RECALL_TYPE_SET.contains(pushType) || HRStringUtils.isEmpty(entityNumber)) {
            apiResult.setSuccess(false);
            apiResult.setMessage(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrInfo());
            apiResult.setErrorCode(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrCode());
            return apiResult;
        }
        for (DynamicObject personDy : personDys) {
            String pushStatusInDb = personDy.getString("pushstatus");
            String calStatusInDb = personDy.getString("calstatus");
            String sinsurFileNumber = personDy.getString("sinsurfilev.number");
            Long calPersonId = personDy.getLong("id");

            if (SITStringUtils.equals(pushType, "1")) {//推送
                // A push needs pushstatus notpush and calstatus "2". Failing either one reports
                // the file number and skips the result.
                if (!SITStringUtils.equals(pushStatusInDb, "notpush") || !SITStringUtils.equals(calStatusInDb, "2")) {
                    //不满足推送条件
                    errorList.add(HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            } else if (SITStringUtils.equals(pushType, "2")) {//撤回
                // A recall needs only pushstatus pushed; calstatus is not checked.
                if (!SITStringUtils.equals(pushStatusInDb, "pushed")) {
                    //非已推送状态不可撤回
                    errorList.add(HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            }
            // The caller's list receives every passing result even when others fail, so the caller
            // must check success before using it.
            couldPushedCalPersonDys.add(personDy);
        }
        // A single failing result fails the whole call with an empty message. The per-file
        // messages are only in errInfo, and the error code follows the push type.
        if (errorList.size() > 0) {
            String errorCode = SITStringUtils.equals(pushType, "1") ? HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrCode() : HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrCode();
            apiResult.setSuccess(false);
            apiResult.setMessage("");
            apiResult.setErrorCode(errorCode);
            return apiResult;
        }
        return ApiResult.success(errInfoJson);
    }

    /**
     * Writes one application log entry for the entity, using the push operation name and text for
     * type "1" and the unpush ones for any other type.
     */
    public static void addPushOperateLog(String pushType, String entityName) {
        AppLogInfo appLog = new AppLogInfo();
        appLog.setBizAppID("2AXKDRPJUQ77");
        appLog.setBizObjID(entityName);
        if (SITStringUtils.equals(pushType, "1")) {
            appLog.setOpName(SocialOperationEnum.OP_PUSH.getOperationName());
            appLog.setOpDescription(ResManager.loadKDString("已成功发起推送", "CalResultPushHelper_0", "sit-hcsi-business", new Object[0]));
        } else {
            appLog.setOpName(SocialOperationEnum.OP_UNPUSH.getOperationName());
            appLog.setOpDescription(ResManager.loadKDString("已成功发起撤回", "CalResultPushHelper_1", "sit-hcsi-business", new Object[0]));
        }

        LogServiceHelper.addLog(appLog);
    }

    /**
     * Opens the push log list in a new main tab on the standard list form, with the permission
     * flag set.
     */
    public static ListShowParameter getPushLogListForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("hcsi_insurpushlog");
        listShowParameter.setFormId("bos_list");
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }

    /**
     * 推送计算结果提交弹框
     *
     * @param dataIds 数据 id
     * @return 表单参数
     */
    public static FormShowParameter getPushStartForm(List<Long> dataIds) {
        // The ids travel as a JSON array string in the dataIds custom parameter, so [1, 2] becomes
        // "[1,2]". Closing the modal calls back the task list plugin with action id
        // hcsi_pushstart.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hcsi_pushstart");
        parameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList", "hcsi_pushstart"));
        parameter.setCustomParam("dataIds", JSON.toJSONString(dataIds));
        return parameter;
    }

    /**
     * 重新推送超时未完成的推送日志
     */
    public static void rePushFailedLog() {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        // 过滤出超过3分钟仍未完成的推送日志
        QFilter qFilter = new QFilter("pushstatus", "=", "0");
        // 3*60*1000 is 180000 milliseconds, so the cutoff is three minutes before now.
        Date date = new Date(System.currentTimeMillis() - 3*60*1000);
        qFilter.and(new QFilter("modifytime", "<", date));
        // Logs with repushnum 0 to 5 are selected. Those at 0 to 4 are resent and those at 5 are
        // failed, so a log resent five times is closed as failed on its next stale run.
        qFilter.and(new QFilter("repushnum", "<=", 5));
        DynamicObject[] failLogs = logHelper.query("id,pushtype,repushnum,withholddate,withholdtype", qFilter.toArray());

        for (DynamicObject failLog : failLogs) {
            int repushnum = failLog.getInt("repushnum");
            if(repushnum < 5){
                // 重发
                resendLogMsg(failLog);
            } else {
                // 处理状态改成失败
                setLogFail(failLog);
            }
        }
    }

    /**
     * 将日志的处理状态改成失败
     *
     * @param failLog 推送日志
     */
    private static void setLogFail(DynamicObject failLog) {
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        long logId = failLog.getLong("id");
        // 找到日志下仍在推送或撤回中的人员，按失败处理
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing","recalling"));
        // Only results still pushing or recalling under this log are failed, and results already
        // settled keep their state.
        DynamicObject[] pushDatas = calpersonHelper.query("pushstatus", filter.toArray());

        String pushType = failLog.getString("pushtype");
        String errMsg = ResManager.loadKDString("系统错误，请联系管理员", "CalResultPushHelper_2", "sit-hcsi-business", new Object[0]);
        // Every remaining result gets the same generic error text. The merge function keeps the
        // first value if an id repeats.
        Map<Long,String> errMap = Arrays.stream(pushDatas).collect(Collectors.toMap(
                pushData -> pushData.getLong("id"),
                pushData -> errMsg,
                (oldVal, newVal) -> oldVal
        ));
        // An empty success list plus these failures lets updateLog add them to fail, which then
        // goes through the same completion check and mutex release as a normal batch.
        updateLog(pushType, new ArrayList<>(10), errMap, logId);
    }

    /**
     * 重新发布日志对应的消息
     *
     * @param failLog 推送日志
     */
    private static void resendLogMsg(DynamicObject failLog) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        long logId = failLog.getLong("id");
        // 找到日志下仍在推送或撤回中的人员
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing","recalling"));
        DynamicObject[] pushDatas = calpersonHelper.query("id", filter.toArray());
        List<Long> personIds = Arrays.stream(pushDatas).map(pushData -> pushData.getLong("id")).collect(Collectors.toList());
        // The attempt is counted and saved before the messages are queued, so each stale run
        // raises repushnum by one.
        failLog.set("repushnum", failLog.getInt("repushnum")+1);
        logHelper.saveOne(failLog);

        String withholdtype = failLog.getString("withholdtype");
        Date withholddate = failLog.getDate("withholddate");

        // The stored date is formatted back to yyyy-MM, the same string form that sendPushMsg
        // passed on at the first send.
        sendPushMsg(personIds, failLog.getString("pushtype"), logId, withholdtype, SITDateTimeUtils.format(withholddate, "yyyy-MM"));
    }
}
