/*
 * Drives social insurance calculation against the records loaded before each test: the launch and
 * update check threads, the calculation by task that runs behind the licence check, the API entry
 * points, and batch splitting. The tests share state through the Store, app caches keyed by a
 * uuid, and mutex locks on hcsi_sinsurtask ids. A calculation is only exercised after its task is
 * locked and, for page runs, after its progress is cached under the same lock key. Each run ends
 * by waiting on Threads before results are read.
 */
package kd.sit.hcsi.business.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import stubs.platform.Records;
import stubs.platform.Store;
import stubs.platform.Threads;

/**
 * Launch and update calculation by the check threads and the API; the licence server
 * refuses every person, so the code behind the check runs on files it never sees.
 */
public class CalLaunchTest {

    @BeforeEach
    public void load() {
        // Cleared first so rows saved or deleted by one test cannot reach the next, since every
        // test relies on the fixed ids below. F51 to F53 each have a current and an older version.
        // F51 is paid by A throughout, while F52 and F53 move to B only from 2024-07-01. So on the
        // period's end, 2024-06-30, their older versions are the ones in force, paid by A and by D
        // (the latter ending that day).
        Store.get().clear();
        // 养老: base 21 from the file's base, rate 22 (8%) from the standard, contribution 23 = 21*22+0,
        // rounded to the jiao (standard's round type 4)
        Records.load("[{entity:'sitbs_sinsurperiod',id:1,name:'2024-06',enddate:'2024-06-30',enable:'1',status:'C',periodtype:1010},"
                + "{entity:'sitbs_welfarepayer',id:11,name:'A',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfarepayer',id:12,name:'B',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfarepayer',id:13,name:'C',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfarepayer',id:14,name:'D',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfaretype',id:3,name:'养老',country:1000001,enable:'1',status:'C'},"
                + "{entity:'sitbs_welfaretype',id:4,name:'医疗',country:1000001,enable:'1',status:'C'},"
                + "{entity:'sitbs_insuranceitem',id:21,number:'I1',name:'基数',datatype:1020,group:3,insurancetypeattr:1010},"
                + "{entity:'sitbs_insuranceitem',id:22,number:'I2',name:'比例',datatype:1010,group:3,insurancetypeattr:1070},"
                + "{entity:'sitbs_insuranceitem',id:23,number:'I3',name:'个人缴费',datatype:1020,group:3},"
                + "{entity:'hrpi_person',id:41,name:'张三',number:'E1',personindexid:91},"
                + file(51, 51, true, 11, "2024-01-01", "2999-12-31") + "," + file(151, 51, false, 11, "2024-01-01", "2999-12-31") + ","
                + file(52, 52, true, 12, "2024-07-01", "2999-12-31") + "," + file(152, 52, false, 11, "2024-01-01", "2999-12-31") + ","
                + file(53, 53, true, 12, "2024-07-01", "2999-12-31") + "," + file(153, 53, false, 14, "2024-01-01", "2024-06-30") + ","
                + "{entity:'hcsi_sinsurbase',id:191,sinsurfile:51,welfaretype:3,iscurrentversion:false,bsed:'2024-01-01',"
                + "bsled:'2999-12-31',entryentity:[{insuranceitem:21,numvalue:7654.32}]},"
                + "{entity:'sitbs_sinsurstd',id:171,boid:71,name:'S',iscurrentversion:false,status:'C',datastatus:'1',"
                + "bsed:'2024-01-01',bsled:'2999-12-31',stdentryentity:[{insurtype:3,isstddim:false,stddim:'',"
                + "subentryentity:[{insuritem:22,itemvalue:'8'},{insuritem:23,roundtype:'4'}]}]},"
                + "{entity:'sitbs_sinsurstdcfg',id:181,sourcevid:181,insurtype:3,enable:'1',status:'C',iscurrentversion:true,"
                + "rentryentity:[{insuritem:21,datasrc:'P'},{insuritem:22,datasrc:'T'},{insuritem:23,datasrc:'C',calrule:'1',isuseroundtype:'1'}]},"
                + "{entity:'sitbs_coanddimref',id:61,welfarepayer:11,mulsinsurstd:[71],iscurrentversion:false,enable:'1',"
                + "status:'C',datastatus:'1',bsed:'2024-01-01',bsled:'2999-12-31'},"
                + task(81, 11, 3, "0") + "," + task(82, 12, 3, "0") + "," + task(83, 11, 3, "1") + "," + task(84, 13, 3, "0") + ","
                + task(85, 14, 3, "0") + "," + task(86, 12, 4, "0") + "," + task(87, 11, 3, "0") + ","
                + "{entity:'hcsi_calperson',id:91,sinsurtask:82,sinsurfilev:152,calstatus:'0'},"
                + "{entity:'hcsi_calperson',id:92,sinsurtask:82,sinsurfilev:151,calstatus:'1'},"
                + "{entity:'hcsi_calperson',id:93,sinsurtask:87,sinsurfilev:152,calstatus:'2'},"
                + "{entity:'hcsi_calperson',id:94,sinsurtask:87,sinsurfilev:151,calstatus:'0'},"
                + "{entity:'hcsi_calperson',id:95,sinsurtask:86,sinsurfilev:152,calstatus:'0'}]");
    }

    /**
     * Builds one hcsi_sinsurfile version of person 41; the number is 'F' plus the boid, so both
     * versions of a file share it. For example file(153, 53, false, 14, ...) yields the
     * non-current version of F53 paid by D, with welfarepayer and welfarepayertheory both 14.
     */
    private static String file(long id, long boid, boolean current, long payer, String bsed, String bsled) {
        return "{entity:'hcsi_sinsurfile',id:" + id + ",boid:" + boid + ",iscurrentversion:" + current + ",number:'F" + boid
                + "',person:41,welfarepayer:" + payer + ",welfarepayertheory:" + payer + ",sinsurstatus:'normal',status:'C',"
                + "enable:'1',datastatus:'1',bsed:'" + bsed + "',bsled:'" + bsled + "'}";
    }

    /**
     * Builds a task of period 1 numbered 'T' plus its id, with one welfare type in its
     * multi-select list; task(83, 11, 3, "1") is T83 of payer A for 养老 with status "1", the task
     * the update test sees reported as closed.
     */
    private static String task(long id, long payer, long welfareType, String status) {
        return "{entity:'hcsi_sinsurtask',id:" + id + ",number:'T" + id + "',sinsurperiod:1,welfarepayer:" + payer
                + ",welfaretype:[" + welfareType + "],taskstatus:'" + status + "'}";
    }

    /** The calculation by task (calType 4) that the check threads run behind the licence, then its consumer. */
    private static ApiResult calculate(long taskId, String recordId, Long... fileVIds) {
        // One task only, mapped to the file versions it should calculate; the run is tagged with
        // recordId.
        Map<Long, Set<Long>> taskFiles = new HashMap<>(1);
        taskFiles.put(taskId, ids(fileVIds));
        Map<String, Object> extendParams = new HashMap<>(2);
        extendParams.put("calTaskToFileMap", taskFiles);
        extendParams.put("recordId", recordId);
        // Page id "page", no periods or payers, calType "4" and the single task id, with
        // extendParams carrying the files and the record id.
        ApiResult result = SocialInsuranceCalService.calServiceFactory("page", null, null, "4", ids(taskId), extendParams).updatePersonAndCal();
        // Waits for the work the call hands off, so the Store, progress cache and lock state are
        // final before the caller asserts on them.
        Threads.awaitAll();
        return result;
    }

    private static List<DynamicObject> persons(long taskId) {
        return Store.get().load("hcsi_calperson", new QFilter("sinsurtask", "=", taskId).toArray(), "id");
    }

    /**
     * A successful lock-info lookup means the task is still locked; tests expect false once a
     * calculation or update has finished with it.
     */
    private static boolean locked(long taskId) {
        return MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(taskId), null).isSuccess();
    }

    /**
     * Seeds the parameter cache a check thread works on, before the thread runs: the page id and
     * zeroed success and fail counts. The test keeps the returned cache to read flags and counts
     * afterwards.
     */
    private static IHRAppCache cache(String uuid) {
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + uuid);
        cache.put("pageId", "page");
        cache.put("successCount", 0);
        cache.put("failCount", 0);
        return cache;
    }

    /**
     * Insertion-ordered with duplicates collapsed; equality with another Set ignores order anyway.
     */
    private static Set<Long> ids(Long... ids) {
        return new LinkedHashSet<>(Arrays.asList(ids));
    }

    private static String messages(String uuid) {
        // String.valueOf turns a missing message into "null", so a contains check fails instead of
        // throwing.
        return String.valueOf(new SinSurCalLaunchMsgHelper().findMessage(uuid));
    }

    @Test
    public void launchReportsTheRefusalAndPayersWithoutFiles() {
        IHRAppCache refused = cache("launch1");
        // Payer A has F51 in force for 养老, so the check reaches the licence, which refuses 张三
        // (E1); no task list is cached for calculation.
        new SocialInsuranceCalCheckThread("launch1", 1L, ids(11L), ids(3L)).run();
        assertEquals(Boolean.TRUE, refused.get("isCheckCertFail", Boolean.class));
        assertTrue(String.valueOf(refused.get("resultMap", Map.class)).contains("张三（E1）"));
        assertNull(refused.get("calTaskIdList", List.class));

        IHRAppCache noFile = cache("launch2");
        // Payer C has no file at all: the fail count becomes 1 and the message names payer C and
        // period 2024-06.
        new SocialInsuranceCalCheckThread("launch2", 1L, ids(13L), ids(3L)).run();
        assertEquals(Integer.valueOf(1), noFile.get("failCount", Integer.class));
        assertTrue(messages("launch2").contains(CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo("C", "2024-06")));

        // a period that is not valid: every payer fails
        IHRAppCache noPeriod = cache("launch3");
        // Period 999 was never loaded, so both requested payers fail, counted both as failed tasks
        // and in the fail count.
        new SocialInsuranceCalCheckThread("launch3", 999L, ids(11L, 13L), ids(3L)).run();
        assertEquals(Integer.valueOf(2), noPeriod.get("failTaskCount", Integer.class));
        assertEquals(Integer.valueOf(2), noPeriod.get("failCount", Integer.class));
    }

    @Test
    public void behindTheCheckTasksAreCreatedAndCalculatedByTheConsumer() {
        DynamicObject payer = Store.get().loadById("sitbs_welfarepayer", 13L);
        DynamicObject period = Store.get().loadById("sitbs_sinsurperiod", 1L);
        // Creates a task for payer C with welfare type 4 only; the returned row is checked for its
        // payer and for the fbasedataid of its single welfare type entry.
        DynamicObject created = SocialInsuranceCalHelper.checkAndCreateTask(payer, 2, period, ids(4L), null, "create");
        assertEquals(13L, created.getLong("welfarepayer.id"));
        assertEquals(4L, created.getDynamicObjectCollection("welfaretype").get(0).getLong("fbasedataid.id"));
        // Asking for 养老 as well returns null and records a message naming 养老, a type for which
        // payer C already has task 84 in this period.
        assertNull(SocialInsuranceCalHelper.checkAndCreateTask(payer, 2, period, ids(3L, 4L), null, "create"));
        assertTrue(messages("create").contains("养老"));

        // the launch thread locks task 81, caches its progress with the lock's key, and calculates it
        // with the version of F51 effective at the period's end; the consumer calculates the batch
        MutexServiceHelper.require("hcsi_sinsurtask", "81", "donothing_launchcal");
        SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall("page", "calc1", 1, "donothing_launchcal", 1);
        ApiResult result = calculate(81L, "calc1", 151L);
        assertEquals("calc1", ((JSONObject) result.getData()).getString("recordId"));
        DynamicObject person = persons(81L).get(0);
        assertEquals("0", person.getString("calstatus"));
        assertEquals("F51", person.getString("filenumberdb"));
        assertEquals("张三", person.getString("namedb"));
        // Standard version 171 follows from payer A's dimension reference 61, which lists standard
        // boid 71; 171 is the version of 71 spanning the period.
        assertEquals(171L, person.getLong("sinsurstdv.id"));
        // 7654.32 * 8% = 612.3456, rounded to 612.3
        Map<Long, BigDecimal> values = new HashMap<>(4);
        // Each entry keeps its value by storage type, numvalue for "number" entries and
        // amountvalue otherwise; the map indexes them by insurance item.
        person.getDynamicObjectCollection("entryentity").forEach(entry -> values.put(entry.getLong("insuranceitem.id"),
                "number".equals(entry.getString("storagetype")) ? entry.getBigDecimal("numvalue") : entry.getBigDecimal("amountvalue")));
        assertEquals(0, new BigDecimal("7654.32").compareTo(values.get(21L)));
        // The standard holds the rate of item 22 as '8', which reaches the person as 0.08.
        assertEquals(0, new BigDecimal("0.08").compareTo(values.get(22L)));
        assertEquals(0, new BigDecimal("612.3").compareTo(values.get(23L)), values.toString());
        // 23 is calculated (C), so the person can be adjusted; the task holds the items of its persons
        assertTrue(person.getBoolean("isadjust"));
        DynamicObject task = Store.get().loadById("hcsi_sinsurtask", 81L);
        assertEquals(1, task.getInt("personcount"));
        // The task gathers the standard versions and items used by its persons; the item set is
        // compared as a Set, so its order is not checked.
        assertEquals(171L, task.getDynamicObjectCollection("mulsinsurstd").get(0).getLong("fbasedataid_id"));
        assertEquals(ids(21L, 22L, 23L), SocialInsuranceCalHelper.getMulBaseDataIdsInTask(task, "mulinsuranceitem"));
        // One generation record for the run, with status "1" and one file counted.
        DynamicObject record = Store.get().load("hcsi_sinsurgenrecord", null, null).get(0);
        assertEquals("1", record.getString("genstatus"));
        assertEquals(1, record.getInt("filecount"));
        // The progress DTO is read from the app cache named by the record id, under
        // CalTaskProgress_ plus that id: one success and status 2 after the batch.
        CalTaskProgressInfoDTO progress = SITAppCache.get("calc1").get("CalTaskProgress_calc1", CalTaskProgressInfoDTO.class);
        assertEquals(1, progress.getSuccess());
        assertEquals(2, progress.getStatus());
        assertFalse(locked(81L));

        // a recalculation keeps the adjusted value of 23 (data source R) and calculates the rest again
        Records.load("[{entity:'hcsi_sinsuradjdata',sinsurfile:51,sinsurtask:81,insuranceitem:23,adjvalue:700}]");
        // Locked again, since the first calculation released the lock, as asserted just above.
        MutexServiceHelper.require("hcsi_sinsurtask", "81", "donothing_launchcal");
        calculate(81L, "calc2", 151L);
        DynamicObject recalculated = persons(81L).get(0);
        // The person row is replaced by a new one, not updated in place.
        assertTrue(recalculated.getLong("id") != person.getLong("id"));
        Map<Long, DynamicObject> entries = new HashMap<>(4);
        recalculated.getDynamicObjectCollection("entryentity").forEach(entry -> entries.put(entry.getLong("insuranceitem.id"), entry));
        // Item 23 takes the adjusted 700 instead of 612.3 and is marked R, while base 21 still
        // comes from the file (P).
        assertEquals(0, new BigDecimal("700").compareTo(entries.get(23L).getBigDecimal("amountvalue")));
        assertEquals("R", entries.get(23L).getString("datasrc"));
        assertEquals("P", entries.get(21L).getString("datasrc"));
        assertTrue(recalculated.getBoolean("isadjust"));
    }

    @Test
    public void updateRemovesStalePersonsAndRecalculatesTheRest() {
        IHRAppCache cache = cache("update1");
        MutexServiceHelper.require("hcsi_sinsurtask", "82", "donothing_updatecal");
        // Tasks 82, 83 and 84 in one run: 82 is the only success, 83 is closed (status "1"), and
        // payer C of 84 has no file for 2024-06.
        new SocialInsuranceUpdateCalCheckThread("update1", Arrays.asList(82L, 83L, 84L)).run();
        assertEquals(Integer.valueOf(1), cache.get("successTaskCount", Integer.class));
        assertTrue(messages("update1").contains(CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo("T83")));
        assertTrue(messages("update1").contains(CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK.getErrInfo("T84", "C", "2024-06")));
        // Both persons of 82 are removed. On 2024-06-30 the file versions they point to (152 and
        // 151) are both paid by A, and B's own versions start only in July.
        assertTrue(persons(82L).isEmpty());
        assertEquals("1", Store.get().load("hcsi_sinsurgenrecord", null, null).get(0).getString("genstatus"));
        // the emptied task's lock goes with the key the thread took it under
        assertFalse(locked(82L));

        // F53 went from D to B after June: the licence check of its current record refuses, the lock is released
        IHRAppCache refused = cache("update2");
        MutexServiceHelper.require("hcsi_sinsurtask", "85", "donothing_updatecal");
        new SocialInsuranceUpdateCalCheckThread("update2", Collections.singletonList(85L)).run();
        assertEquals(Boolean.TRUE, refused.get("isCheckCertFail", Boolean.class));
        assertTrue(String.valueOf(refused.get("resultMap", Map.class)).contains("张三（E1）"));
        assertFalse(locked(85L));

        // behind the licence, the thread's calculation of task 87: the audited F52 stays, F51 is calculated anew
        MutexServiceHelper.require("hcsi_sinsurtask", "87", "donothing_updatecal");
        SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall("page", "update3", 1, "donothing_updatecal", 1);
        calculate(87L, "update3", 151L);
        List<DynamicObject> persons = persons(87L);
        assertEquals(2, persons.size());
        // The first row is still person 93 with its id unchanged; the second row is the one for
        // version 151, so only its file is asserted.
        assertEquals(93L, persons.get(0).getLong("id"));
        assertEquals(151L, persons.get(1).getLong("sinsurfilev.id"));
        // The person count covers the kept row and the calculated row together.
        assertEquals(2, Store.get().loadById("hcsi_sinsurtask", 87L).getInt("personcount"));
        assertFalse(locked(87L));
    }

    @Test
    public void apiAddIsRefusedAndApiUpdateEmptiesTheTasksOfAPayer() {
        Map<String, Object> extendParams = new HashMap<>(2);
        extendParams.put("welfaretype", ids(3L));
        // API add (calType "1") for period 1, payer A and 养老 stops at the licence check with its
        // error code, before any generation record is written.
        ApiResult added = SocialInsuranceCalService.calServiceFactory("api", ids(1L), ids(11L), "1", null, extendParams).updatePersonAndCal();
        assertEquals(CalApiResultErrInfoEnum.CERT_CHECK_ERROR.getErrCode(), added.getErrorCode());
        assertTrue(Store.get().load("hcsi_sinsurgenrecord", null, null).isEmpty());

        // B's two tasks (养老 and 医疗) both lose their persons
        ApiResult updated = SocialInsuranceCalService.calServiceFactory("api", ids(1L), ids(12L), "3", null, new HashMap<>(1)).updatePersonAndCal();
        // The whole result is serialised as the failure message.
        assertTrue(updated.isSuccess(), JSON.toJSONString(updated));
        assertEquals(0, Store.get().loadById("hcsi_sinsurtask", 82L).getInt("personcount"));
        assertTrue(persons(82L).isEmpty() && persons(86L).isEmpty());
        assertFalse(locked(82L) || locked(86L));
    }

    @Test
    public void filesAreCachedInBatchesOf2000() {
        Map<Long, CalSocialDetailDTO> files = new LinkedHashMap<>(2001);
        for (long fileId = 1; fileId <= 2001; fileId++) {
            files.put(fileId, new CalSocialDetailDTO(fileId + 100));
        }
        List<String> batchIds = new ArrayList<>(2);
        // The helper fills batchIds as it builds the batches. Here 2001 files split into a full
        // batch of 2000 and then one batch holding the remaining file.
        Map<String, CalTaskBatchDTO> batches = SocialInsuranceCalHelper.getBatchIdBatchDTOMap(files,
                Store.get().loadById("hcsi_sinsurtask", 81L), 9L, batchIds, new HashMap<>(0));
        assertEquals(2000, batches.get(batchIds.get(0)).getInsuredFileIdDetailMap().size());
        assertEquals(1, batches.get(batchIds.get(1)).getInsuredFileIdDetailMap().size());
    }
}
