package kd.sit.hcsi.business.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mq.MQFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * C1-C3: launch and update calculation by the check threads and the API; the licence server
 * refuses every person, so the code behind the check runs on files it never sees.
 */
public class CalLaunchTest {

    private static final String QUEUE = "hcsi_batchsocialcal_queue";

    @BeforeEach
    public void load() {
        Store.get().clear();
        while (MQFactory.get().poll(QUEUE) != null) {
            continue;
        }
        Records.load("[{entity:'sitbs_sinsurperiod',id:1,name:'2024-06',enddate:'2024-06-30',enable:'1',status:'C',periodtype:1010},"
                + "{entity:'sitbs_welfarepayer',id:11,name:'A',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfarepayer',id:12,name:'B',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfarepayer',id:13,name:'C',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfaretype',id:3,name:'养老',country:1000001,enable:'1',status:'C'},"
                + "{entity:'hrpi_person',id:41,name:'张三',number:'E1',personindexid:91},"
                + file(51, 51, true, 11, "2024-01-01") + "," + file(151, 51, false, 11, "2024-01-01") + ","
                + file(52, 52, true, 12, "2024-07-01") + "," + file(152, 52, false, 11, "2024-01-01") + ","
                + "{entity:'sitbs_sinsurstd',id:171,boid:71,name:'S',iscurrentversion:false,status:'C',datastatus:'1',"
                + "bsed:'2024-01-01',bsled:'2999-12-31',stdentryentity:[{insurtype:3,isstddim:false,stddim:''}]},"
                + "{entity:'sitbs_coanddimref',id:61,welfarepayer:11,mulsinsurstd:[71],iscurrentversion:false,enable:'1',"
                + "status:'C',datastatus:'1',bsed:'2024-01-01',bsled:'2999-12-31'},"
                + task(81, 11, "0") + "," + task(82, 12, "0") + "," + task(83, 11, "1") + "," + task(84, 13, "0") + ","
                + "{entity:'hcsi_calperson',id:91,sinsurtask:82,sinsurfilev:152,calstatus:'0'},"
                + "{entity:'hcsi_calperson',id:92,sinsurtask:82,sinsurfilev:151,calstatus:'1'}]");
    }

    private static String file(long id, long boid, boolean current, long payer, String bsed) {
        return "{entity:'hcsi_sinsurfile',id:" + id + ",boid:" + boid + ",iscurrentversion:" + current + ",number:'F" + boid
                + "',person:41,welfarepayer:" + payer + ",welfarepayertheory:" + payer + ",sinsurstatus:'normal',status:'C',"
                + "enable:'1',datastatus:'1',bsed:'" + bsed + "',bsled:'2999-12-31'}";
    }

    private static String task(long id, long payer, String status) {
        return "{entity:'hcsi_sinsurtask',id:" + id + ",number:'T" + id + "',sinsurperiod:1,welfarepayer:" + payer
                + ",welfaretype:[3],taskstatus:'" + status + "'}";
    }

    private static IHRAppCache cache(String uuid) {
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + uuid);
        cache.put("pageId", "page");
        cache.put("successCount", 0);
        cache.put("failCount", 0);
        return cache;
    }

    private static Set<Long> ids(Long... ids) {
        return new LinkedHashSet<>(Arrays.asList(ids));
    }

    private static String messages(String uuid) {
        return String.valueOf(new SinSurCalLaunchMsgHelper().findMessage(uuid));
    }

    @Test
    public void launchReportsTheRefusalAndPayersWithoutFiles() {
        IHRAppCache refused = cache("launch1");
        new SocialInsuranceCalCheckThread("launch1", 1L, ids(11L), ids(3L)).run();
        assertEquals(Boolean.TRUE, refused.get("isCheckCertFail", Boolean.class));
        assertTrue(String.valueOf(refused.get("resultMap", Map.class)).contains("张三（E1）"));
        assertNull(refused.get("calTaskIdList", List.class));

        IHRAppCache noFile = cache("launch2");
        new SocialInsuranceCalCheckThread("launch2", 1L, ids(13L), ids(3L)).run();
        assertEquals(Integer.valueOf(1), noFile.get("failCount", Integer.class));
        assertTrue(messages("launch2").contains(CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo("C", "2024-06")));
    }

    @Test
    public void behindTheCheckTasksAreCreatedAndBatchesPublished() {
        DynamicObject payer = Store.get().loadById("sitbs_welfarepayer", 12L);
        DynamicObject period = Store.get().loadById("sitbs_sinsurperiod", 1L);
        Records.load("[{entity:'sitbs_welfaretype',id:4,name:'医疗',country:1000001,enable:'1',status:'C'}]");
        DynamicObject created = SocialInsuranceCalHelper.checkAndCreateTask(payer, 2, period, ids(4L), null, "create");
        assertEquals(12L, created.getLong("welfarepayer.id"));
        assertEquals(4L, created.getDynamicObjectCollection("welfaretype").get(0).getLong("fbasedataid.id"));
        assertNull(SocialInsuranceCalHelper.checkAndCreateTask(payer, 2, period, ids(3L, 4L), null, "create"));
        assertTrue(messages("create").contains("养老"));

        // the launch thread's calculation: task 81 with the version of F51 effective at the period's end
        Map<Long, Set<Long>> taskFiles = new HashMap<>(1);
        taskFiles.put(81L, new HashSet<>(Collections.singletonList(151L)));
        Map<String, Object> extendParams = new HashMap<>(2);
        extendParams.put("calTaskToFileMap", taskFiles);
        extendParams.put("recordId", "calc1");
        ApiResult result = SocialInsuranceCalService.calServiceFactory("page", null, null, "4", ids(81L), extendParams).updatePersonAndCal();
        assertTrue(result.isSuccess());
        DynamicObject task = Store.get().loadById("hcsi_sinsurtask", 81L);
        assertEquals(1, task.getInt("personcount"));
        assertEquals(171L, task.getDynamicObjectCollection("mulsinsurstd").get(0).getLong("fbasedataid_id"));
        DynamicObject record = Store.get().load("hcsi_sinsurgenrecord", null, null).get(0);
        assertEquals("0", record.getString("genstatus"));
        assertEquals(11L, record.getLong("welfarepayer.id"));

        JSONObject message = JSON.parseObject(MQFactory.get().poll(QUEUE));
        assertEquals("calc1", message.getString("recordId"));
        assertNull(MQFactory.get().poll(QUEUE));
        CalTaskBatchDTO batch = SerializationUtils.deSerializeFromBase64(SITAppCache.get("calc1").get(message.getString("batchId"), String.class));
        assertEquals(Long.valueOf(151L), batch.getInsuredFileIdDetailMap().get(51L).getFileVId());
    }

    @Test
    public void updateRemovesStalePersonsAndReportsClosedOrEmptyTasks() {
        IHRAppCache cache = cache("update1");
        new SocialInsuranceUpdateCalCheckThread("update1", Arrays.asList(82L, 83L, 84L)).run();
        assertEquals(Integer.valueOf(1), cache.get("successTaskCount", Integer.class));
        assertTrue(messages("update1").contains(CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo("T83")));
        assertTrue(messages("update1").contains(CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK.getErrInfo("T84", "C", "2024-06")));
        assertTrue(Store.get().load("hcsi_calperson", null, null).isEmpty());
        assertEquals("1", Store.get().load("hcsi_sinsurgenrecord", null, null).get(0).getString("genstatus"));

        // a task with files meets the refusal; every task's update lock is released
        IHRAppCache refused = cache("update2");
        MutexServiceHelper.require("hcsi_sinsurtask", "81", "donothing_updatecal");
        new SocialInsuranceUpdateCalCheckThread("update2", Collections.singletonList(81L)).run();
        assertEquals(Boolean.TRUE, refused.get("isCheckCertFail", Boolean.class));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "81", "donothing_updatecal").isSuccess());
    }

    @Test
    public void apiAddIsRefusedAndApiUpdateRemovesStalePersons() {
        Map<String, Object> extendParams = new HashMap<>(2);
        extendParams.put("welfaretype", ids(3L));
        ApiResult added = SocialInsuranceCalService.calServiceFactory("api", ids(1L), ids(11L), "1", null, extendParams).updatePersonAndCal();
        assertEquals(CalApiResultErrInfoEnum.CERT_CHECK_ERROR.getErrCode(), added.getErrorCode());
        assertTrue(Store.get().load("hcsi_sinsurgenrecord", null, null).isEmpty());

        ApiResult updated = SocialInsuranceCalService.calServiceFactory("api", ids(1L), ids(12L), "3", null, new HashMap<>(1)).updatePersonAndCal();
        assertTrue(updated.isSuccess(), JSON.toJSONString(updated));
        assertEquals(0, Store.get().loadById("hcsi_sinsurtask", 82L).getInt("personcount"));
        assertTrue(Store.get().load("hcsi_calperson", null, null).isEmpty());
    }

    @Test
    public void filesAreCachedInBatchesOf2000() {
        Map<Long, CalSocialDetailDTO> files = new LinkedHashMap<>(2001);
        for (long fileId = 1; fileId <= 2001; fileId++) {
            files.put(fileId, new CalSocialDetailDTO(fileId + 100));
        }
        List<String> batchIds = new ArrayList<>(2);
        Map<String, CalTaskBatchDTO> batches = SocialInsuranceCalHelper.getBatchIdBatchDTOMap(files,
                Store.get().loadById("hcsi_sinsurtask", 81L), 9L, batchIds, new HashMap<>(0));
        assertEquals(2000, batches.get(batchIds.get(0)).getInsuredFileIdDetailMap().size());
        assertEquals(1, batches.get(batchIds.get(1)).getInsuredFileIdDetailMap().size());
    }
}
