/*
 * Exercises the external file API, the collaboration plugin and the person service helper against
 * one organisation, one welfare payer in place 2, two persons and their employees, and an audited
 * file 31 with person record 41 for person 11. Person 12 (employee 22, E2) starts with no file or
 * person record, so calls for it take the create path, while calls for employee 21 (E1) change the
 * audited file. Each test reads back files per person through files and person records through
 * SinsurPersonServiceHelper to check what the operations saved.
 */
package kd.sit.hcsi.formplugin.web.cloudcollaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.file.ExtFileApiService;
import kd.sit.hcsi.business.file.SinsurPersonServiceHelper;
import kd.sit.hcsi.common.vo.SinFilePersonVo;
import stubs.platform.CloudColla;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * The external file API, the collaboration sync (CloudCollaSInsurFileDataAssemblePlugin) and
 * the person services, with the file operations they run.
 */
public class FileServicesTest {

    @BeforeEach
    public void load() {
        // Draining here keeps printed lines from other tests out of the collaboration failure
        // check.
        Store.get().clear();
        Output.drain();
        // Welfare payer 3 ties organisation 1, place 2 and country 1000001 together; the numbers
        // W1, O1, G1 and CN are how API payloads find these records.
        Records.load("[{entity:'bos_org',id:1,number:'O1'},{entity:'bd_country',id:1000001,number:'CN'},"
                + "{entity:'sitbs_placeofwelfare',id:2,number:'SZ'},{entity:'hbss_empgroup',id:4,number:'G1'},"
                + "{entity:'sitbs_welfarepayer',id:3,number:'W1',org:1,placeofwelfare:2,country:1000001},"
                + "{entity:'hrpi_person',id:11,name:'张三'},{entity:'hrpi_person',id:12,name:'李四'},"
                + "{entity:'hrpi_employee',id:21,boid:21,empnumber:'E1',person:11,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_employee',id:22,boid:22,empnumber:'E2',person:12,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_empposorgrel',id:23,employee:22,isprimary:true,iscurrentversion:true,datastatus:'1',businessstatus:'1'},"
                + "{entity:'hrpi_percre',id:24,person:12,number:'X2',ismajor:true,iscurrentversion:true},"
                + "{entity:'hrpi_percre',id:25,person:11,number:'X1',ismajor:true,iscurrentversion:true},"
                + "{entity:'hcsi_sinsurfile',id:31,boid:31,number:'F1',person:11,employee:21,org:1,welfarepayer:3,empgroup:4,"
                + "manageregion:1000001,sinsurstatus:'normal',bsed:'2023-01-01',status:'C',iscurrentversion:true},"
                + "{entity:'hcsi_sinsurperson',id:41,boid:41,person:11,employee:21,placeofwelfare:2,status:'C',iscurrentversion:true}]");
    }

    /**
     * Loading every file row of a person in id order lets a count of two show that a change kept a
     * second version.
     */
    private static List<DynamicObject> files(long person) {
        return Store.get().load("hcsi_sinsurfile", new QFilter[]{new QFilter("person", "=", person)}, "id");
    }

    @Test
    public void apiCreatesAndChangesFilesAndPersons() {
        // These shared codes resolve to the loaded organisation, payer, group and country; with
        // dealPerson true the assertions below expect the person record to be written too.
        String common = "welfarepayerNumber:'W1',orgNumber:'O1',empgroupNumber:'G1',manageregionNumber:'CN',dealPerson:true";
        Map<String, Object> result = new ExtFileApiService().syncFileAndPersonInfo(new ArrayList<>(JSON.parseArray(
                "[{empNumber:'E2',sinsurstatus:'normal',bsed:'2024-03-01',bsedp:'2024-03-01',sinsuraccount:'S2'," + common + "},"
                        + "{empNumber:'E1',sinsurstatus:'seal',bsed:'2024-09-01',bsedp:'2024-09-01',sinsuraccount:'S1'," + common + "}]",
                SinFilePersonVo.class)));
        // The assertion message is the whole result as JSON, so a failure shows its errors.
        assertEquals(true, result.get("success"), JSON.toJSONString(result));
        // E2 had no file, so one is created and left in status A.
        assertEquals("A", files(12L).get(0).getString("status"));
        // The person record is looked up by person 12 and place 2, the place of payer W1.
        assertEquals("S2", SinsurPersonServiceHelper.getSinsurPerson(12L, 2L).getString("sinsuraccount"));
        // the audited file and person take the change and keep a version of it
        assertEquals("seal", Store.get().loadById("hcsi_sinsurfile", 31L).getString("sinsurstatus"));
        // File 31 takes the seal status in place while a second row for person 11 is stored.
        assertEquals(2, files(11L).size());
        assertEquals("S1", Store.get().loadById("hcsi_sinsurperson", 41L).getString("sinsuraccount"));
    }

    @Test
    public void apiNewInterfaceTakesEmployeeIds() {
        ExtFileApiService service = new ExtFileApiService();
        // With the new interface, entries name employees by employeeId instead of empNumber.
        service.setNewInterface(true);
        String common = "welfarepayerNumber:'W1',orgNumber:'O1',empgroupNumber:'G1',manageregionNumber:'CN',sinsurstatus:'normal',bsed:'2024-03-01'";
        Map<String, Object> result = service.syncFileAndPersonInfo(new ArrayList<>(JSON.parseArray(
                "[{employeeId:22,dealPerson:true,bsedp:'2024-03-01',sinsuraccount:'S2'," + common + "},{employeeId:99," + common + "},"
                + "{employeeId:98," + common + "}]", SinFilePersonVo.class)));
        // Employees 99 and 98 have no employee record, so both entries fail; the check reads the
        // F005 code of 99.
        assertTrue(JSON.toJSONString(result).contains("\"errorCode\":\"F005\",\"employeeId\":99"), JSON.toJSONString(result));
        // each failure keeps its reason under its employee id
        assertEquals(new HashSet<>(Arrays.asList("98", "99")), ((Map<?, ?>) result.get("data")).keySet());
        // The valid entry for employee 22 still creates exactly one file although others in the
        // same call fail.
        assertEquals(1, files(12L).size());
    }

    /**
     * Builds the values the plugin receives (payer 3, the given status, begin date 2024-05-01) and
     * returns its result grouped by entity.
     */
    private static Map<String, List<Map<String, Object>>> colla(String flowType, long employee, String sinsurstatus)
            throws ReflectiveOperationException {
        Map<String, Object> values = new HashMap<>();
        values.put("welfarepayer", 3L);
        values.put("sinsurstatus", sinsurstatus);
        values.put("bsed", "2024-05-01");
        return CloudColla.run(CloudCollaSInsurFileDataAssemblePlugin.class.getName(), flowType, employee, "hcsi_sinsurfile", values);
    }

    @Test
    public void collaborationCreatesOrChangesAFile() throws ReflectiveOperationException {
        // Flow type 1 for employee 22, who has no file, creates one and a person record in status
        // A.
        assertEquals("NEW", colla("1", 22L, "normal").get("hcsi_sinsurfile").get(0).get("type"));
        assertEquals(1, files(12L).size());
        assertEquals("A", SinsurPersonServiceHelper.getSinsurPerson(12L, 2L).getString("status"));
        // Flow type 2 for employee 21 changes audited file 31.
        assertEquals("CHANGE", colla("2", 21L, "seal").get("hcsi_sinsurfile").get(0).get("type"));
        assertEquals("seal", Store.get().loadById("hcsi_sinsurfile", 31L).getString("sinsurstatus"));
        // Li Si's new file is not audited yet: no change
        assertTrue(colla("2", 22L, "seal").isEmpty());
        assertEquals(Arrays.asList("collaboration failed: 李四(E2)的社保档案(000001)不是已审核，无法进行变更。"), Output.drain());
    }

    @Test
    public void personLookupsAndSave() {
        // Adds a person record for person 12 so savePerson has a record with a credential to work
        // on.
        Records.load("[{entity:'hcsi_sinsurperson',id:42,boid:42,person:12,employee:22,placeofwelfare:2,status:'A',iscurrentversion:true}]");
        // File ids map to their person records; 32 has no file, and only 31 is checked.
        assertEquals(41L, SinsurPersonServiceHelper.getSinsurPersonByFileIds(Arrays.asList(31L, 32L)).get(31L).getLong("id"));
        DynamicObject person = Store.get().loadById("hcsi_sinsurperson", 42L);
        person.set("sinsuraccount", "S9");
        SinsurPersonServiceHelper.savePerson(person);
        // After saving, getSinSurPerson reads back the stored account S9.
        assertEquals("S9", SinsurPersonServiceHelper.getSinSurPerson(person).getString("sinsuraccount"));
        // Deleting person 12's major credential makes the next save fail with a KDBizException
        // listing the reason in brackets.
        Store.get().delete("hrpi_percre", Arrays.asList(24L));
        assertEquals("[人员无证件号码。]", assertThrows(KDBizException.class, () -> SinsurPersonServiceHelper.savePerson(person)).getMessage());
    }
}
