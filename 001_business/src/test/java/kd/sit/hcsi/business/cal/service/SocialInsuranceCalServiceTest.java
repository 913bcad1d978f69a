/*
 * Checks that an update calculation called with no page id (calType "3") reports every problem in
 * its request rather than only the first: missing periods and welfare types, a closed task, and a
 * task already being generated. The codes come back in the messages of the result data.
 */
package kd.sit.hcsi.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Calculation service by RPC (update): the refusals it reports. Audit/unaudit of details, detail
 * values and display scheme run from the list: CalPersonListTest.
 */
public class SocialInsuranceCalServiceTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        // Period 8, payer 7 and welfare type 3 exist; task T1 (100) is open and T2 (101) has
        // status "1".
        Records.load("[{entity:'sitbs_sinsurperiod',id:8,name:'2024-01',enddate:'2024-01-31',enable:'1',status:'C',periodtype:1010},"
                + "{entity:'sitbs_welfarepayer',id:7,name:'单位A',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfaretype',id:3,name:'养老',country:1000001,enable:'1',status:'C'},"
                + "{entity:'hcsi_sinsurtask',id:100,number:'T1',taskstatus:'0',sinsurperiod:8,welfarepayer:7},"
                + "{entity:'hcsi_sinsurtask',id:101,number:'T2',taskstatus:'1',sinsurperiod:8,welfarepayer:7}]");
    }

    @Test
    public void updateCalByRpcReportsClosedAndCalculatingTasks() {
        // A generation record in status "0" on task 100, which the service reports as TASK_LOCKED.
        Records.load("[{entity:'hcsi_sinsurgenrecord',id:900,sinsurtask:100,genstatus:'0'}]");
        Map<String, Object> extendParams = new HashMap<>(2);
        extendParams.put("welfaretype", new HashSet<>(Arrays.asList(3L, 4L)));
        // Period 9 and welfare type 4 are unknown, T2 is closed and T1 has the record above,
        // giving one of each expected code.
        ICalService calService = SocialInsuranceCalService.calServiceFactory(null, new HashSet<>(Arrays.asList(8L, 9L)),
                new HashSet<>(Collections.singletonList(7L)), "3", null, extendParams);
        ApiResult result = calService.updatePersonAndCal();
        assertFalse(result.isSuccess());
        String messages = ((JSONObject) result.getData()).getJSONArray("messages").toJSONString();
        for (CalApiResultErrInfoEnum errEnum : Arrays.asList(CalApiResultErrInfoEnum.PERIOD_NOT_EXISTS,
                CalApiResultErrInfoEnum.WELFARE_TYPE_NOT_EXISTS, CalApiResultErrInfoEnum.CAL_TASK_CLOSED,
                CalApiResultErrInfoEnum.TASK_LOCKED)) {
            // Codes are matched in the messages' JSON text, which also serves as the failure
            // message.
            assertTrue(messages.contains(errEnum.getErrCode()), messages);
        }
    }
}
