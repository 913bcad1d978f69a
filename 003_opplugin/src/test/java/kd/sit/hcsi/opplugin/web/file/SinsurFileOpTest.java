/*
 * Seeds payers, persons, employments, one certificate and three insurance files. It then runs
 * save, save-after-audit, submit, audit and delete on insurance files and person info through
 * Operations, asserting on stored rows, history versions and validator messages. op turns a
 * space-separated list of field=value changes into a map passed to runByIds with no option. Some
 * tests instead build an OperateOption or an in-memory row and call Operations.run. versions reads
 * the history rows of one business object, and messages flattens validate errors into "title:
 * message" so whole lists can be compared.
 */
package kd.sit.hcsi.opplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Through the operation service: save after audit, submit, audit of insurance files; save person info. Then
 * the rules of saving files and of the file validators (save, delete and status change run from the list:
 * SinsurFileListTest).
 */
public class SinsurFileOpTest {
    /**
     * This message is expected wherever a licence check refuses a file. It appears both as a
     * validate error and appended to the result message.
     */
    private static final String REFUSED = "没有可用的许可。";

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Persons 11 and 12 are active, while 13 has datastatus '-1'; only person 11 has a
        // certificate. File 101 is a draft for person 11 at payer 5, paying normally. File 102 is
        // audited for person 12 at payer 5 and sealed. File 103 is audited for person 12 at payer
        // 6, paying normally.
        Records.load("[{entity:'sitbs_welfarepayer',id:5,name:'单位',org:1,country:2,placeofwelfare:3},"
                + "{entity:'sitbs_welfarepayer',id:6,name:'二单位',org:1,country:2,placeofwelfare:3},"
                + "{entity:'hrpi_person',id:11,name:'张三',number:'P11',personindexid:111,iscurrentversion:true,datastatus:'1'},"
                + "{entity:'hrpi_person',id:12,name:'李四',number:'P12',personindexid:112,iscurrentversion:true,datastatus:'1'},"
                + "{entity:'hrpi_person',id:13,name:'王五',number:'P13',personindexid:113,iscurrentversion:true,datastatus:'-1'},"
                + "{entity:'hrpi_employee',id:21,person:11,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_employee',id:22,person:12,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_percre',id:31,person:11,number:'4403',ismajor:true,iscurrentversion:true},"
                + file(101, "A", 11, 5, "normal") + "," + file(102, "C", 12, 5, "seal") + ","
                + file(103, "C", 12, 6, "normal") + "]");
    }

    /**
     * boid equals id, and the employee id is person + 10. So person 11 gets employee 21 and person
     * 12 gets employee 22, matching the seeded employments.
     */
    private static String file(long id, String status, long person, long payer, String sinsurstatus) {
        return "{entity:'hcsi_sinsurfile',id:" + id + ",boid:" + id + ",number:'F" + id + "',status:'" + status
                + "',person:" + person + ",employee:" + (person + 10) + ",welfarepayer:" + payer + ",org:1,manageregion:2,sinsurstatus:'"
                + sinsurstatus + "',bsed:'2024-01-01',iscurrentversion:true,enable:'1',datastatus:'1'}";
    }

    private static OperationResult op(String entity, String opKey, String changes, Object... ids) {
        Map<String, String> values = new HashMap<>();
        // An empty string yields no changes. Each token splits at its first '=', so "bsed=" gives
        // bsed with an empty value. A value cannot contain a space, because tokens are split on
        // spaces.
        for (String change : changes.isEmpty() ? new String[0] : changes.split(" ")) {
            values.put(change.split("=", 2)[0], change.split("=", 2)[1]);
        }
        return Operations.runByIds(entity, opKey, new ArrayList<>(Arrays.asList(ids)), null, values);
    }

    private static OperationResult op(String opKey, String changes, Object... ids) {
        return op("hcsi_sinsurfile", opKey, changes, ids);
    }

    private static DynamicObject file(long id) {
        return Store.get().loadById("hcsi_sinsurfile", id);
    }

    /**
     * Current rows ('0' filter) and rows with datastatus '-2' are left out. Results are sorted by
     * bsed, so get(0) is the earliest version.
     */
    private static List<DynamicObject> versions(String entity, long boid) {
        return Store.get().load(entity, new QFilter[]{new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "!=", "-2")}, "bsed");
    }

    /**
     * Person-info errors carry no title, so they read "null: ...".
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        result.getValidateResult().getErrors().forEach(e -> messages.add(e.getTitle() + ": " + e.getMessage()));
        return messages;
    }

    @Test
    public void savedBatchKeepsAPersonIndexItHas() {
        // a draft without a person index, saved together with one that has its own
        Records.load("[{entity:'sitbs_welfarepayer',id:7,name:'三单位',org:1,country:2,placeofwelfare:3},"
                + file(104, "A", 12, 7, "normal").replace("}", ",personindexid:112}") + "]");
        // File 104 is saved together with 101. File 101 gets person 11's index 111, while 104
        // keeps the 112 it was loaded with.
        assertTrue(op("save", "", 101L, 104L).isSuccess());
        assertEquals(111L, file(101).getLong("personindexid"));
        assertEquals(112L, file(104).getLong("personindexid"));
    }

    @Test
    public void saveAfterAuditWritesAVersion() {
        // Changing the bsed of audited file 102 saves with the licence refusal appended to the
        // message. It also writes a history version whose bsed starts with 2024-03-01.
        OperationResult result = op("saveafteraudit", "bsed=2024-03-01", 102L);
        assertEquals("保存成功。" + REFUSED, result.getMessage());
        assertEquals("2024-03-01", versions("hcsi_sinsurfile", 102).get(0).getString("bsed").substring(0, 10));
    }

    @Test
    public void submitNeedsAStandard() {
        Records.load("[{entity:'hcsi_sinsurfilestd',id:41,sinsurfile:101,iscurrentversion:true}]");
        // Only file 101 has a standard, so 102 alone is refused and 101 still moves to status B.
        assertEquals(Arrays.asList("F102: 档案未进行社保基数设置，不允许提交。"), messages(op("submit", "", 101L, 102L)));
        assertEquals("B", file(101).getString("status"));
    }

    @Test
    public void auditBehindTheLicenceTakesRelatedData() {
        Records.load("[{entity:'hcsi_sinsurperson',id:61,boid:61,person:12,placeofwelfare:3,status:'A',iscurrentversion:true}]");
        // File 101 pays normally and is refused the licence. File 102 is sealed, so it is audited.
        // Person info 61, for the same person and place, moves from A to B and gets one history
        // version, like the file.
        OperationResult result = op("audit", "", 101L, 102L);
        // the normally paying file needs a licence, refused; the stopped one is audited
        assertEquals(Arrays.asList("F101: " + REFUSED), messages(result));
        assertEquals("审核成功。" + REFUSED + "sinsurfilecertwarn", result.getMessage());
        assertEquals("C", file(102).getString("status"));
        assertEquals(1, versions("hcsi_sinsurfile", 102).size());
        assertEquals("B", Store.get().loadById("hcsi_sinsurperson", 61L).getString("status"));
        assertEquals(1, versions("hcsi_sinsurperson", 61).size());
    }

    @Test
    public void personSaveValidatorRules() {
        Records.load("[{entity:'hcsi_sinsurperson',id:61,boid:61,person:11,placeofwelfare:3,status:'C',enable:'1',iscurrentversion:true},"
                + "{entity:'hcsi_sinsurperson',id:62,person:12},{entity:'hcsi_sinsurperson',id:63,person:13}]");
        // Row 61 belongs to person 11, who has a certificate, so the save with a new bsed passes.
        assertTrue(op("hcsi_sinsurperson", "save", "bsed=2024-02-01", 61L).isSuccess());
        // no certificate; onboarding revoked
        List<String> messages = messages(op("hcsi_sinsurperson", "save", "", 62L, 63L));
        assertEquals(Arrays.asList("null: 人员无证件号码。", "null: 王五（P13）的入职已被撤销，不允许保存社保人员信息。"), messages);
        OperateOption option = OperateOption.create();
        option.setVariableValue("personId", "11");
        option.setVariableValue("placeofwelfare", "3");
        // The options name person 11 and place 3, matching row 61. The notice comes back as the
        // first validate error.
        OperationResult changed = Operations.runByIds("hcsi_sinsurperson", "saveafteraudit", Arrays.asList((Object) 61L), option);
        assertEquals("社保人员信息已更新。", changed.getValidateResult().getErrors().get(0).getMessage());
    }

    @Test
    public void saveValidatorRules() {
        Records.load("[" + file(100, "A", 12, 5, "seal") + "]");
        // number in use, same person and payer, theory payer missing, org and region of another payer
        List<String> messages = messages(op("save", "number=F103 isescrowstaff=1 org=9 manageregion=8", 100L));
        // Draft 100 is for person 12 at payer 5, the same as file 102. Only the first of its five
        // errors, the missing theory payer for escrow staff, is checked by text.
        assertEquals(5, messages.size());
        assertTrue(messages.get(0).endsWith("代管员工必须填写“理论参保单位”。"));
        // With isimport set, the in-memory row now carries a theory payer and the escrow flag. The
        // run gives two errors, the second asking for the file number in the import template.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isimport", "1");
        DynamicObject row = file(100);
        row.set("welfarepayertheory", 5L);
        row.set("isescrowstaff", true);
        messages = messages(Operations.run("hcsi_sinsurfile", "save", new DynamicObject[]{row}, option));
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).contains("请在引入模板中填入档案编号"));
        // a theory payer other than the actual payer of staff who are not escrow
        messages = messages(op("save", "welfarepayertheory=6", 100L));
        assertTrue(messages.toString().contains("非代管员工的理论参保单位应等于实际参保单位。"), messages.toString());
    }

    @Test
    public void bsedValidatorRules() {
        // An empty bsed gives the empty-date error. 2019-06-01 falls before person 11's employment
        // from 2020-01-01, so the error lists that range. With sinsurstatus seal, the error points
        // at the basic-info effective date instead.
        assertEquals(Arrays.asList("F101: 生效日期不能为空。"), messages(op("save", "bsed=", 101L)));
        assertTrue(messages(op("save", "bsed=2019-06-01", 101L)).get(0).contains("[2020-01-01 ~ 2999-12-31]"));
        assertTrue(messages(op("save", "bsed=2019-06-01 sinsurstatus=seal", 101L)).get(0).contains("档案基本信息的生效日期"));
        // a page edit is matched again against the person's current employments
        Records.load("[{entity:'hrpi_employee',id:23,person:11,startdate:'2018-01-01',enddate:'2019-12-31',iscurrentversion:true}]");
        // With dataSrc PAGE, 2019-06-01 falls inside the newly loaded employment 23 (2018 to
        // 2019), and the file is moved onto it. 2017-06-01 then fits neither employment, so the
        // error lists both ranges.
        OperateOption option = OperateOption.create();
        option.setVariableValue("dataSrc", "PAGE");
        DynamicObject row = file(101);
        row.set("bsed", "2019-06-01");
        assertTrue(Operations.run("hcsi_sinsurfile", "save", new DynamicObject[]{row}, option).isSuccess());
        assertEquals(23L, file(101).getLong("employee.id"));
        row.set("bsed", "2017-06-01");
        assertTrue(messages(Operations.run("hcsi_sinsurfile", "save", new DynamicObject[]{row}, option)).get(0)
                .contains("[2018-01-01~2019-12-31],[2020-01-01~2999-12-31]"));
    }

    @Test
    public void licenceValidatorsRefuseNormallyPayingFiles() {
        // saving an audited file asks for a licence: refused for its person, so for all the
        // person's files; a stopped file of another person needs none
        assertEquals(Arrays.asList("F103: " + REFUSED, "F102: " + REFUSED), messages(op("save", "", 103L, 102L)));
        // Moving sealed file 102 to person 11, employee 21 and payer 6 needs no licence, so it
        // saves.
        assertTrue(op("save", "person=11 employee=21 welfarepayer=6", 102L).isSuccess());
    }

    @Test
    public void sinSurBaseValidatorFindsTheTypeInsuredElsewhere() {
        // File 105 belongs to the same person (11) and is audited, with pension type 7 insured
        // since 2023. File 101 has the same type insured from 2024, so the two overlap.
        Records.load("[" + file(105, "C", 11, 6, "normal") + ",{entity:'sitbs_welfaretype',id:7,name:'养老'},"
                + "{entity:'hcsi_sinsurbase',id:71,sinsurfile:101,welfaretype:7,insured:true,bsed:'2024-01-01',bsled:'2999-12-31',datastatus:'1'},"
                + "{entity:'hcsi_sinsurbase',id:72,sinsurfile:105,welfaretype:7,insured:true,bsed:'2023-01-01',bsled:'2999-12-31',datastatus:'1'}]");
        // Both files get person index 111, written straight to the store, so the validator treats
        // them as one person's files.
        Store.get().save("hcsi_sinsurfile", new DynamicObject[]{withIndex(file(101)), withIndex(file(105))});
        List<String> messages = messages(op("save", "", 101L));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("养老在档案F105中已参保"));
    }

    private static DynamicObject withIndex(DynamicObject file) {
        file.set("personindexid", 111L);
        return file;
    }

    @Test
    public void employeeValidatorNeedsAPrimaryPosition() {
        // This row is built in memory with person 11 and employee 21 but no position relation, so
        // the first save gives the no-primary-position error. Once relation 81, marking employee
        // 21 as primary, is loaded, the same row saves.
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("hcsi_sinsurfile"));
        Object[][] values = {{"number", "F106"}, {"status", "A"}, {"person", 11L}, {"employee", 21L}, {"welfarepayer", 6L},
            {"org", 1L}, {"manageregion", 2L}, {"sinsurstatus", "normal"}, {"bsed", "2024-01-01"}};
        for (Object[] value : values) {
            row.set((String) value[0], value[1]);
        }
        assertEquals(Arrays.asList("F106: 人员无主任职，请检查人员信息。"),
                messages(Operations.run("hcsi_sinsurfile", "save", new DynamicObject[]{row}, null)));
        Records.load("[{entity:'hrpi_empposorgrel',id:81,employee:21,isprimary:'1',iscurrentversion:'1',datastatus:'1',businessstatus:'1'}]");
        assertTrue(Operations.run("hcsi_sinsurfile", "save", new DynamicObject[]{row}, null).isSuccess());
    }

    @Test
    public void delValidatorKeepsFilesInUse() {
        // Calculation person 91 points at file 102 and declaration person 92 at file 103, so each
        // delete is refused with its own reason.
        Records.load("[{entity:'hcsi_calperson',id:91,sinsurfilev:102},{entity:'hcsi_dclperson',id:92,sinsurfile:103}]");
        assertEquals(Arrays.asList("F102: F102存在社保明细数据，删除失败。", "F103: F103存在社保申报名单数据，删除失败。"),
                messages(op("donothing_delete", "", 102L, 103L)));
    }
}
