package kd.sit.hcsi.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Calculation service by RPC (J3, update) and audit/unaudit of details (J6); detail list values and display scheme.
 */
public class SocialInsuranceCalServiceTest {

    private FormView view;

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        Records.load("[{entity:'sitbs_sinsurperiod',id:8,name:'2024-01',enddate:'2024-01-31',enable:'1',status:'C',periodtype:1010},"
                + "{entity:'sitbs_welfarepayer',id:7,name:'单位A',enable:'1',status:'C'},"
                + "{entity:'sitbs_welfaretype',id:3,name:'养老',country:1000001,enable:'1',status:'C'},"
                + "{entity:'sitbs_insuranceitem',id:501,number:'I1',name:'养老个人',datatype:1020},"
                + "{entity:'hcsi_sinsurtask',id:100,number:'T1',taskstatus:'0',sinsurperiod:8,welfarepayer:7},"
                + "{entity:'hcsi_sinsurtask',id:101,number:'T2',taskstatus:'1',sinsurperiod:8,welfarepayer:7},"
                + "{entity:'hcsi_sinsurfile',id:61,boid:61,number:'F1'},{entity:'hcsi_sinsurfile',id:62,boid:62,number:'F2'},"
                + "{entity:'hcsi_calperson',id:11,sinsurtask:100,sinsurfilev:61,calstatus:'0',pushstatus:'notpush',"
                + "entryentity:[{insuranceitem:501,amountvalue:100.5,isnull:false,storagetype:'amount',datasrc:'R'}]},"
                + "{entity:'hcsi_calperson',id:12,sinsurtask:100,sinsurfilev:62,calstatus:'1',pushstatus:'notpush',"
                + "entryentity:[{insuranceitem:501,amountvalue:20,isnull:false,storagetype:'amount',datasrc:'C'}]},"
                + "{entity:'hcsi_displayscheme',id:400,name:'方案',welfarepayer:[7],status:'C',enable:'1',isdefault:true,"
                + "entryentity:[{field:'namedb',fieldname:'姓名',fieldtype:'1',isfreeze:true,sortorder:'desc'},"
                + "{fieldtype:'3',insuranceitem:501,showname:'个人养老'}]}]");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", 100L);
        view = new FormView(parameter, null);
    }

    private static String calStatus(long id) {
        return Store.get().loadById("hcsi_calperson", id).getString("calstatus");
    }

    @Test
    public void auditAndUnauditDetails() {
        SocialInsuranceCalService service = new SocialInsuranceCalService();
        assertFalse(service.checkTaskIfShotDown(view, Collections.singletonList(100L), "审核"));
        service.auditOrUnauditBySelectedDetailIds(view, new ArrayList<>(0), "donothing_audit");
        assertEquals("2", calStatus(11));
        assertEquals("1", calStatus(12));
        service.auditOrUnauditBySelectedDetailIds(view, Collections.singletonList(11L), "donothing_unaudit");
        assertEquals("0", calStatus(11));

        assertTrue(service.checkTaskIfShotDown(view, Collections.singletonList(101L), "审核"));
        assertTrue(Output.drain().toString().contains("T2"));
    }

    @Test
    public void updateCalByRpcReportsClosedAndCalculatingTasks() {
        Records.load("[{entity:'hcsi_sinsurgenrecord',id:900,sinsurtask:100,genstatus:'0'}]");
        Map<String, Object> extendParams = new HashMap<>(2);
        extendParams.put("welfaretype", new HashSet<>(Arrays.asList(3L, 4L)));
        ICalService calService = SocialInsuranceCalService.calServiceFactory(null, new HashSet<>(Arrays.asList(8L, 9L)),
                new HashSet<>(Collections.singletonList(7L)), "3", null, extendParams);
        ApiResult result = calService.updatePersonAndCal();
        assertFalse(result.isSuccess());
        String messages = ((JSONObject) result.getData()).getJSONArray("messages").toJSONString();
        for (CalApiResultErrInfoEnum errEnum : Arrays.asList(CalApiResultErrInfoEnum.PERIOD_NOT_EXISTS,
                CalApiResultErrInfoEnum.WELFARE_TYPE_NOT_EXISTS, CalApiResultErrInfoEnum.CAL_TASK_CLOSED,
                CalApiResultErrInfoEnum.TASK_LOCKED)) {
            assertTrue(messages.contains(errEnum.getErrCode()), messages);
        }
    }

    @Test
    public void detailValuesSumsAndScheme() {
        DynamicObjectCollection rows = new HRBaseServiceHelper("hcsi_calperson").queryOriginalCollection("id",
                new QFilter("sinsurtask", "=", 100L).toArray(), "id asc");
        List<InsuredStandard> items = Collections.singletonList(new InsuredStandard(501L, "养老个人", SitDataTypeEnum.AMOUNT.getId()));
        Map<Integer, Set<String>> coverMap = new HashMap<>(2);
        SocialDetailResultService.getInstance().inputDetailResultToDetailCol(rows, items, "hcsi_calperson", coverMap);
        assertEquals(0, new BigDecimal("100.5").compareTo(rows.get(0).getBigDecimal("501")));
        assertEquals(Collections.singleton("501"), coverMap.get(0));
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("sinsurtask", "=", 100L));
        filters.add(new QFilter("entryentity.insuranceitem.id", "in", Collections.singletonList(501L)));
        assertEquals(0, new BigDecimal("120.5").compareTo(SocialDetailResultService.getInstance().getSumValue(filters).get(501L)));

        assertEquals(Long.valueOf(400L), DisplaySchemeService.getDisplaySchemaIdByTaskId(100L));
        Map<String, Object> scheme = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(400L, view);
        assertEquals("namedb desc", scheme.get("orderBy"));
        assertEquals(1, ((List<?>) scheme.get("insuranceItemList")).size());
        assertEquals("养老个人", ((List<Map<String, String>>) scheme.get("schInfoDataList")).get(1).get("fieldname"));
    }
}
