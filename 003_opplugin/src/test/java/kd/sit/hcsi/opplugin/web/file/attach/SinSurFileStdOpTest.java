/*
 * Seeds a payer's dimension reference using standard 3, a pension type, two insurance items and a
 * standard config tying them together. It also seeds two files under one person index and a file
 * standard with its base. Save and save-after-audit then run on file standards through Operations.
 * op always creates an OperateOption and sets one variable only when a name is given, such as
 * status or originalData. bases reads base rows by one field, ordered by id, and messages collects
 * the validate error messages.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Through the operation service: save a file's insurance standard (bases rebuilt), change an audited one
 * (history versions); the standard validator's rules.
 */
public class SinSurFileStdOpTest {
    /**
     * This is the start of a pension entry for welfare type 7, valid from 2024-01-01 to 2999-12-31
     * and insured. It is left open so each use appends its contributions and the closing brace.
     */
    private static final String PENSION = "{welfaretype:'养老',welfaretypeid:7,entrybsed:'2024-01-01',entrybsled:'2999-12-31',insured:true,";

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Config 13 ties type 7 to items 11 and 12, whose insurancetypeattr 1010 and 1020 reappear
        // as a base row's insuranceprop. Standard 31 of file 21 holds pension at 5000 personal and
        // 6000 company, and base 41 is its existing base.
        Records.load("[{entity:'sitbs_coanddimref',id:1,welfarepayer:5,mulsinsurstd:[3],bsed:'2020-01-01',bsled:'2999-12-31',"
                + "iscurrentversion:false,enable:'1',status:'C',datastatus:'1'},{entity:'sitbs_welfaretype',id:7,name:'养老'},"
                + "{entity:'sitbs_insuranceitem',id:11,insurancetypeattr:1010},{entity:'sitbs_insuranceitem',id:12,insurancetypeattr:1020},"
                + "{entity:'sitbs_sinsurstdcfg',id:13,insurtype:7,enable:'1',status:'C',iscurrentversion:true,rentryentity:[{insuritem:11},{insuritem:12}]},"
                + "{entity:'hcsi_sinsurfile',id:21,boid:21,number:'F21',welfarepayer:5,personindexid:91,sinsurstatus:'normal',iscurrentversion:true,datastatus:'1'},"
                + "{entity:'hcsi_sinsurfile',id:22,boid:22,number:'F22',welfarepayer:5,personindexid:91,sinsurstatus:'normal',iscurrentversion:true,status:'C',datastatus:'1'},"
                + "{entity:'hcsi_sinsurfilestd',id:31,sinsurfile:21,sinsurstd:3,bsed:'2024-01-01',entryentity:["
                + PENSION + "personalcontribution:5000,companycontribution:6000}]},"
                + "{entity:'hcsi_sinsurbase',id:41,sinsurfilestd:31,sinsurfile:21,welfaretype:7}]");
    }

    private static OperationResult op(String opKey, String optionName, String optionValue, Object... ids) {
        OperateOption option = OperateOption.create();
        if (optionName != null) {
            option.setVariableValue(optionName, optionValue);
        }
        return Operations.runByIds("hcsi_sinsurfilestd", opKey, new ArrayList<>(Arrays.asList(ids)), option);
    }

    private static List<DynamicObject> bases(String field, Object value) {
        return Store.get().load("hcsi_sinsurbase", new QFilter[]{new QFilter(field, "=", value)}, "id");
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        result.getValidateResult().getErrors().forEach(e -> messages.add(e.getMessage()));
        return messages;
    }

    @Test
    public void saveRebuildsTheBases() {
        assertTrue(op("save", "status", "C", 31L).isSuccess());
        assertNull(Store.get().loadById("hcsi_sinsurbase", 41L));
        // saved audited: the current base and its first version
        List<DynamicObject> bases = bases("sinsurfilestd", 31L);
        // After saving with status C, old base 41 is gone. Standard 31 now has two base rows: the
        // current one first, then a version whose boid is the current row's id.
        assertEquals(2, bases.size());
        assertEquals("C", bases.get(0).getString("status"));
        assertEquals(bases.get(0).getLong("id"), bases.get(1).getLong("boid"));
        // a base row a configured item, holding its amount
        DynamicObject personal = bases.get(0).getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("insuranceprop") == 1010L).findFirst().get();
        // The entry with insuranceprop 1010 is tied to item 11 and holds the personal contribution
        // of 5000.
        assertEquals(11L, personal.getLong("insuranceitem.id"));
        assertEquals("5000", personal.getString("numvalue"));
    }

    @Test
    public void changeAfterAuditWritesVersions() {
        // Standard 32 of file 22 adds medical (type 8, insured until 2024-12-31) and raises
        // pension to 8000. Base 42 is the current pension base, and 43 is its only version,
        // holding 5000.
        Records.load("[{entity:'hcsi_sinsurfilestd',id:32,sinsurfile:22,sinsurstd:3,bsed:'2024-01-01',bsled:'2999-12-31',status:'C',"
                + "entryentity:[{welfaretype:'医疗',welfaretypeid:8,entrybsed:'2024-01-01',entrybsled:'2024-12-31',insured:true,"
                + "personalcontribution:3000,companycontribution:3000}," + PENSION + "personalcontribution:8000,companycontribution:6000}]},"
                + "{entity:'sitbs_welfaretype',id:8,name:'医疗'},"
                + "{entity:'hcsi_sinsurbase',id:42,boid:42,iscurrentversion:true,sinsurfile:22,sinsurstd:3,welfaretype:7,insured:true,"
                + "bsed:'2024-01-01',bsled:'2999-12-31',datastatus:'1'},"
                + "{entity:'hcsi_sinsurbase',id:43,boid:42,iscurrentversion:false,sinsurfile:22,sinsurstd:3,welfaretype:7,insured:true,"
                + "bsed:'2024-01-01',bsled:'2999-12-31',datastatus:'1',entryentity:[{insuranceprop:1010,numvalue:'5000'}]}]");
        // This is the page data as it stood before the change: pension insured, with personal
        // value 5000 under insuranceprop 1010. The save compares it with the changed standard.
        String original = "{'fileSinSurBaseVos':{'7':{'sinSurStdId':3,'insured':true,'description':'','bsed':'2024-01-01',"
                + "'bsled':'2999-12-31','sinSurBases':[{'insurancePropId':1010,'numValue':'5000'}]}}}";
        assertTrue(op("saveafteraudit", "originalData", original, 32L).isSuccess());
        // the changed pension base replaces the old version
        assertEquals("-2", Store.get().loadById("hcsi_sinsurbase", 43L).getString("datastatus"));
        // After version 43 is marked '-2', boid 42 has three rows, and the last by id holds 8000.
        List<DynamicObject> versions = bases("boid", 42L);
        assertEquals(3, versions.size());
        assertEquals("8000", versions.get(2).getDynamicObjectCollection("entryentity").get(0).getString("numvalue"));
        // the new medical base keeps its insured version beside its not-insured tail; no two version rows share an entry id
        assertEquals(1, Store.get().load("hcsi_sinsurbase", new QFilter[]{new QFilter("welfaretype", "=", 8L).and("insured", "=", true)
                .and("bsled", "=", "2024-12-31").and("iscurrentversion", "=", "0")}, null).size());
        List<Long> entryIds = new ArrayList<>();
        // Entries with entryboid 0 are dropped before counting, so only assigned ids must be
        // distinct; four remain.
        bases("iscurrentversion", "0").forEach(b -> b.getDynamicObjectCollection("entryentity").forEach(e -> entryIds.add(e.getLong("entryboid"))));
        entryIds.removeIf(id -> id == 0L);
        assertEquals(4, new HashSet<>(entryIds).size());
        // without the page's original data nothing is compared
        assertTrue(op("saveafteraudit", null, null, 32L).isSuccess());
        // The run without originalData leaves the pension rows at three.
        assertEquals(3, bases("boid", 42L).size());
    }

    @Test
    public void saveValidatorRules() {
        // Standard 33 has no date, 34 starts after it ends, 35 has no standard, and 36 uses
        // standard 4, which payer 5's reference does not list. Standard 37 is complete except for
        // a null company contribution. Base 44 insures pension for file 22 from 2023.
        Records.load("[{entity:'hcsi_sinsurfilestd',id:33,sinsurfile:21,sinsurstd:3},"
                + "{entity:'hcsi_sinsurfilestd',id:34,sinsurfile:21,sinsurstd:3,bsed:'2024-06-01',bsled:'2024-01-01'},"
                + "{entity:'hcsi_sinsurfilestd',id:35,sinsurfile:21,bsed:'2024-01-01'},"
                + "{entity:'hcsi_sinsurfilestd',id:36,sinsurfile:21,sinsurstd:4,bsed:'2024-01-01'},"
                + "{entity:'hcsi_sinsurfilestd',id:37,sinsurfile:21,sinsurstd:3,bsed:'2024-01-01',entryentity:["
                + PENSION + "personalcontribution:5000,companycontribution:null}]},"
                + "{entity:'hcsi_sinsurbase',id:44,sinsurfile:22,welfaretype:7,insured:true,bsed:'2023-01-01',bsled:'2999-12-31',datastatus:'1'}]");
        // no effective date; start after end; no standard; a standard the payer does not use
        assertEquals(4, messages(op("save", null, null, 33L, 34L, 35L, 36L)).size());
        // pension already insured in the person's other file F22, and the company base empty
        Records.load("[{entity:'hcsi_sinsurfile',id:22,boid:22,number:'F22',welfarepayer:5,personindexid:92,sinsurstatus:'normal',"
                + "iscurrentversion:true,status:'C',datastatus:'1'}]");
        // With F22 under another index (92), only the empty company base is reported.
        assertEquals(Collections.singletonList("养老的companycontribution未填写。"), messages(op("save", null, null, 37L)));
        Records.load("[{entity:'hcsi_sinsurfile',id:22,boid:22,number:'F22',welfarepayer:5,personindexid:91,sinsurstatus:'normal',"
                + "iscurrentversion:true,status:'C',datastatus:'1'}]");
        // Back under index 91, F22's pension base overlaps 37's, and only the overlap message
        // comes back.
        assertEquals(Collections.singletonList("同时间段内，养老在人员社保档案：F22中已参保，请将参保开关关闭。"), messages(op("save", null, null, 37L)));
    }
}
