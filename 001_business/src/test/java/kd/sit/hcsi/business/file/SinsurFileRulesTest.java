/*
 * Tests the employee matching of SinsurFileServiceHelper against two employments of person 11 that
 * both carry number E1. It also tests the per-row error codes and reasons that ExtFileApiService
 * returns in the old and the new interface. Each test starts from the same Store records.
 */
package kd.sit.hcsi.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.hcsi.common.vo.SinFilePersonVo;
import kd.sit.sitbp.common.util.BaseResult;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * The rules the file jobs rest on: employee matching (imports, pages, other statuses) and the error
 * codes of the external file API.
 */
public class SinsurFileRulesTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Employment 21 covers 2020 to 2022 and 22 runs from 2023 on; file F1 (31) is sealed,
        // starts in 2019 and is bound to 21.
        Records.load("[{entity:'hrpi_person',id:11},{entity:'hrpi_person',id:12},"
                + "{entity:'hrpi_employee',id:21,boid:21,empnumber:'E1',person:11,startdate:'2020-01-01',enddate:'2022-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_employee',id:22,boid:22,empnumber:'E1',person:11,startdate:'2023-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'sitbs_welfarepayer',id:3,number:'W1'},{entity:'bos_org',id:1,number:'O1'},{entity:'hbss_empgroup',id:4,number:'G1'},"
                + "{entity:'hcsi_sinsurfile',id:31,boid:31,number:'F1',person:11,employee:21,welfarepayer:3,sinsurstatus:'seal',bsed:'2019-01-01',"
                + "status:'C',iscurrentversion:true}]");
    }

    private static List<DynamicObject> employees() {
        // A new list on each call, so no call sees another's copy.
        return new ArrayList<>(Store.get().load("hrpi_employee", null, "id"));
    }

    @Test
    public void matchEmployeeByEffectiveDate() {
        DynamicObject file = Records.newRecord("hcsi_sinsurfile");
        file.set("sinsurstatus", "normal");
        file.set("bsed", "2024-01-01");
        // 2024-01-01 lies only in employment 22, so the file is given employee 22 and its person
        // 11.
        BaseResult<?> matched = SinsurFileServiceHelper.matchEmployee(file, employees(), true, "IMPORT");
        assertTrue(matched.isSuccess());
        assertEquals(22L, file.getLong("employee.id"));
        assertEquals(11L, file.getLong("person.id"));
        // no employment covers the date: the ranges there are
        file.set("bsed", "2019-06-01");
        BaseResult<?> none = SinsurFileServiceHelper.matchEmployee(file, employees(), true, "IMPORT");
        assertFalse(none.isSuccess());
        // Neither range contains 2019-06-01, so the message lists each employment's range as
        // [start~end], comma separated.
        assertEquals("[2020-01-01~2022-12-31],[2023-01-01~2999-12-31]", none.getMessage());
        // a page edit of a new file keeps its employee only if the latest employment begun is it
        assertFalse(SinsurFileServiceHelper.matchEmployee(file, employees(), true, "PAGE").isSuccess());
        // a file not paying keeps the employee it has
        DynamicObject stored = Store.get().loadById("hcsi_sinsurfile", 31L);
        // Although its employee 21 does not cover 2019-01-01 either, the stored file gets employee
        // 21 back as data.
        assertEquals(21L, ((DynamicObject) SinsurFileServiceHelper.matchEmployee(stored, employees(), false, "IMPORT").getData()).getLong("id"));
    }

    /**
     * Rows are parsed from JSON into SinFilePersonVo; the new interface is the one that asks for
     * employeeId (F015).
     */
    private static Map<String, Object> api(boolean newInterface, String vos) {
        ExtFileApiService service = new ExtFileApiService();
        service.setNewInterface(newInterface);
        return service.syncFileAndPersonInfo(new ArrayList<>(JSON.parseArray(vos, SinFilePersonVo.class)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> codes(Map<String, Object> result, String key) {
        // Keyed by the chosen identity field and welfarepayerNumber, with absent values printing
        // as "null" (as in "E9/null"); the TreeMap keeps one code and reason per key.
        Map<String, String> codes = new TreeMap<>();
        for (Map<String, Object> info : (List<Map<String, Object>>) result.get("errorInfos")) {
            codes.put(info.get(key) + "/" + info.get("welfarepayerNumber"), info.get("errorCode") + " " + info.get("reason"));
        }
        return codes;
    }

    @Test
    public void apiErrorCodes() {
        // Six rows, each with one thing wrong: an empty number, no payer, no start date, unknown
        // employee E7, unknown group G9, and unknown payer W9 with org O9.
        Map<String, Object> result = api(false, "[{empNumber:'',welfarepayerNumber:'W1',bsed:'2024-01-01',sinsurstatus:'normal'},"
                + "{empNumber:'E9',bsed:'2024-01-01',sinsurstatus:'normal'},"
                + "{empNumber:'E8',welfarepayerNumber:'W1',sinsurstatus:'normal'},"
                + "{empNumber:'E7',welfarepayerNumber:'W1',bsed:'2024-01-01',sinsurstatus:'normal'},"
                + "{empNumber:'E1',welfarepayerNumber:'W1',orgNumber:'O1',empgroupNumber:'G9',bsed:'2024-01-01',sinsurstatus:'normal'},"
                + "{empNumber:'E1',welfarepayerNumber:'W9',orgNumber:'O9',empgroupNumber:'G1',bsed:'2023-01-01',sinsurstatus:'normal'}]");
        assertEquals(false, result.get("success"));
        Map<String, String> codes = codes(result, "empNumber");
        assertEquals("F001 工号不能为空", codes.get("/W1"));
        assertEquals("F002 实际参保单位不能为空", codes.get("E9/null"));
        assertEquals("F014 档案生效日期不能为空", codes.get("E8/W1"));
        assertEquals("F005 企业人不存在", codes.get("E7/W1"));
        assertEquals("F006 人员组不存在", codes.get("E1/W1"));
        assertEquals("F004 社保公积金管理组织不存在", codes.get("E1/W9"));
        // The data map also gives the reason keyed by the row's employee number, here the empty
        // string.
        assertEquals("工号不能为空", ((Map<?, ?>) result.get("data")).get(""));
        assertEquals("F015 企业人ID不能为空", codes(api(true, "[{welfarepayerNumber:'W1',bsed:'2024-01-01'}]"), "employeeId").get("null/W1"));
    }
}
