/*
 * Tests the file-standard form hcsi_sinsurfilestd. Picking a standard builds one row per welfare
 * type of that standard. Contributions are checked against the standard's limit and rounding on
 * save, and audited records are changed from a date with saveafteraudit. DATA is built once in the
 * static block from repeated fragments and is also loaded by SinSurBaseImportTest, as is params().
 * Files 101 and 102 are drafts and 103 and 104 are audited. File 104 has a standard series (boid
 * 701) and a base series (boid 711), each a current record plus two versions split at 2024-07-01.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * A file's standard and bases on the form hcsi_sinsurfilestd (SinSurFileStdAddNewEdit on
 * SinSurFileStdEdit), saved and changed after audit through the operation service.
 */
public class SinSurFileStdEditTest {
    /** A payer with standards A (pension with limit and rounding, medical) and B (pension), four files. */
    static final String DATA;

    static {
        // These fields mark an audited, non-current version in force from 2024-01-01. They are
        // spliced into standards 62 and 64 and reference 72.
        String version = "iscurrentversion:false,status:'C',enable:'1',datastatus:'1',bsed:'2024-01-01',bsled:'2999-12-31'";
        // Like the other fragments this ends with a comma and no closing brace; the text that
        // follows it closes the object.
        String file = "welfarepayer:1,enable:'1',iscurrentversion:true,sinsurstatus:'normal',";
        // Opens the entryentity array and its first row; each use closes them with "}]}".
        String row = "entryentity:[{welfaretype:'Pension',welfaretypeid:31,insured:true,personalcontribution:6000,companycontribution:6000,";
        String std = "{entity:'hcsi_sinsurfilestd',boid:701,sinsurfile:104,sinsurstd:63,status:'C',datastatus:'1',";
        // Each base gets two items, 41 and 42, both at 6000.
        String base = "{entity:'hcsi_sinsurbase',boid:711,sinsurfile:104,sinsurfilestd:701,sinsurstd:63,welfaretype:31,insured:true,datastatus:'1',"
                + "entryentity:[{insuranceitem:41,insuranceprop:1010,numvalue:'6000'},{insuranceitem:42,insuranceprop:1020,numvalue:'6000'}],";
        // Standard 62 is a version of 61: rounding type '1' on item 41 and value 30000 on item 45,
        // which becomes the upper limit. F2 and F3 share person 202, and F3's medical base 601 is
        // what keeps F2's medical row off.
        DATA = "[{entity:'sitbs_welfarepayer',id:1,name:'P',placeofwelfare:2},"
                + "{entity:'sitbs_welfaretype',id:31,number:'PEN',name:'Pension',status:'C',enable:'1'},"
                + "{entity:'sitbs_welfaretype',id:32,number:'MED',name:'Medical',status:'C',enable:'1'},"
                + "{entity:'sitbs_insuranceitem',id:41,insurancetypeattr:1010},{entity:'sitbs_insuranceitem',id:42,insurancetypeattr:1020},"
                + "{entity:'sitbs_insuranceitem',id:45,insurancetypeattr:1030},"
                + "{entity:'sitbs_sinsurstdcfg',id:51,insurtype:31,enable:'1',status:'C',iscurrentversion:true,rentryentity:[{insuritem:41},{insuritem:42}]},"
                + "{entity:'sitbs_sinsurstdcfg',id:52,insurtype:32,enable:'1',status:'C',iscurrentversion:true,rentryentity:[{insuritem:41},{insuritem:42}]},"
                + "{entity:'sitbs_sinsurstd',id:61,boid:61,name:'A',status:'C',enable:'1',stdentryentity:[{insurtype:31},{insurtype:32}]},"
                + "{entity:'sitbs_sinsurstd',id:62,boid:61," + version + ",stdentryentity:[{insurtype:31,subentryentity:["
                + "{insuritem:41,roundtype:'1'},{insuritem:45,itemvalue:'30000'}]},{insurtype:32}]},"
                + "{entity:'sitbs_sinsurstd',id:63,boid:63,name:'B',status:'C',enable:'1',stdentryentity:[{insurtype:31}]},"
                + "{entity:'sitbs_sinsurstd',id:64,boid:63," + version + ",stdentryentity:[{insurtype:31}]},"
                + "{entity:'sitbs_coanddimref',id:72,boid:71,name:'R',welfarepayer:1," + version + ",mulsinsurstd:[61,63]},"
                + "{entity:'hcsi_sinsurperson',id:401,person:201,placeofwelfare:2,datastatus:'1',bsed:'2020-01-01',bsled:'2999-12-31'},"
                + "{entity:'hcsi_sinsurperson',id:402,person:202,placeofwelfare:2,datastatus:'1',bsed:'2020-01-01',bsled:'2999-12-31'},"
                + "{entity:'hcsi_sinsurfile',id:101,boid:101,number:'F1',person:201,personindexid:301,status:'A'," + file + "},"
                + "{entity:'hcsi_sinsurfile',id:102,boid:102,number:'F2',person:202,personindexid:302,status:'A'," + file + "},"
                + "{entity:'hcsi_sinsurfile',id:103,boid:103,number:'F3',person:202,personindexid:302,status:'C'," + file + "},"
                + "{entity:'hcsi_sinsurfile',id:104,boid:104,number:'F4',person:201,personindexid:304,status:'C'," + file + "},"
                + "{entity:'hcsi_sinsurbase',id:601,boid:601,sinsurfile:103,welfaretype:32,insured:true,iscurrentversion:true,datastatus:'1',firstbsed:'2023-01-01',"
                + "bsed:'2023-01-01',bsled:'2999-12-31'},"
                + std + "id:701,iscurrentversion:true,bsed:'2024-01-01',bsled:'2999-12-31'," + row + "entrybsed:'2024-01-01',entrybsled:'2999-12-31'}]},"
                + std + "id:702,iscurrentversion:false,bsed:'2024-01-01',bsled:'2024-06-30'," + row + "entrybsed:'2024-01-01',entrybsled:'2024-06-30'}]},"
                + std + "id:703,iscurrentversion:false,bsed:'2024-07-01',bsled:'2999-12-31'," + row + "entrybsed:'2024-07-01',entrybsled:'2999-12-31'}]},"
                + base + "id:711,iscurrentversion:true,firstbsed:'2024-01-01',bsed:'2024-01-01',bsled:'2999-12-31'},"
                + base + "id:712,iscurrentversion:false,bsed:'2024-01-01',bsled:'2024-06-30'},"
                + base + "id:713,iscurrentversion:false,bsed:'2024-07-01',bsled:'2999-12-31'}]";
    }

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        Records.load(DATA);
    }

    static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments are taken in key/value pairs, so an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static DynamicObjectCollection rows() {
        return Forms.current().getModel().getEntryEntity("entryentity");
    }

    private static String firstValue(long file, String bsed) {
        QFilter filter = new QFilter("sinsurfile", "=", file).and("welfaretype", "=", 31L);
        // Only pension bases (type 31) of the file are loaded, optionally those starting on bsed.
        // They are ordered by id, so the last is the newest, and its first item's value is
        // returned.
        List<DynamicObject> bases = Store.get().load("hcsi_sinsurbase", new QFilter[]{bsed == null ? filter : filter.and("bsed", "=", bsed)}, "id");
        return bases.get(bases.size() - 1).getDynamicObjectCollection("entryentity").get(0).getString("numvalue");
    }

    @Test
    public void standardBuildsRowsAndSavesRoundedBases() {
        Forms.open("hcsi_sinsurfilestd", null, params("sinsur_file_id", "102"));
        Output.drain();
        // no effective date yet: the standard's lookup does not open
        Forms.set("sinsurstd 61");
        assertTrue(Output.drain().get(0).startsWith("tip: "));
        assertNull(Forms.current().getModel().getValue("sinsurstd"));
        Forms.set("bsed 2024-03-01");
        Forms.set("sinsurstd 61");
        // Standard 61 has pension and medical, hence two rows. The pension limit 30000 comes from
        // version 62, which is in force on 2024-03-01.
        assertEquals(2, rows().size());
        assertEquals("30000", rows().get(0).getString("personalupperlimit"));
        // F2's person has medical insurance in F3: off, and it cannot be turned on
        assertFalse(rows().get(1).getBoolean("insured"));
        Forms.select(Collections.singletonList("1"));
        Output.drain();
        Forms.set("entryentity 1 insured true");
        // Turning medical on is refused with a message naming F3, and the row stays off.
        assertTrue(Output.drain().get(0).contains("F3"));
        assertFalse(rows().get(1).getBoolean("insured"));
        // another standard asks first; no keeps the rows
        Forms.set("sinsurstd 63");
        // Answering no keeps standard 61 and its rows.
        Forms.answer(false);
        assertEquals(61L, ((DynamicObject) Forms.current().getModel().getValue("sinsurstd")).getLong("id"));
        assertEquals(2, rows().size());

        assertNull(Forms.doOperation(Forms.current(), "save", null));
        // Before contributions are entered, save returns no result and shows the operation result
        // form instead, which is closed to go on.
        assertEquals("bos_operationresult", Forms.current().getFormShowParameter().getFormId());
        Forms.closeCurrent("");
        Forms.set("entryentity 0 personalcontribution 40000.4");
        Forms.set("entryentity 0 companycontribution 8000");
        // above the standard's upper limit: saved once the user goes on, rounded to the yuan
        assertNull(Forms.doOperation(Forms.current(), "save", null));
        Forms.answer(true);
        assertEquals("40000", firstValue(102L, null));
    }

    @Test
    public void auditedStandardChangesFromADate() {
        Forms.open("hcsi_sinsurfilestd", "701", params("sinsur_file_id", "104"));
        Forms.set("bsed 2024-09-01");
        // Yes to the date change clears the rows, so none are left before a standard is picked.
        Forms.answer(true);
        assertEquals(0, rows().size());
        Forms.set("sinsurstd 63");
        // Standard 63 gives one pension row, which starts at 6000.
        assertEquals(6000, rows().get(0).getBigDecimal("personalcontribution").intValue());
        Forms.set("entryentity 0 personalcontribution 9500");
        assertTrue(Forms.doOperation(Forms.current(), "saveafteraudit", null).isSuccess());
        assertEquals("9500", firstValue(104L, "2024-09-01"));
        // The change adds a version from 2024-09-01 with 9500 and leaves the version from
        // 2024-07-01 at 6000.
        assertEquals("6000", firstValue(104L, "2024-07-01"));

        // on the history page the version ending 2024-06-30 cannot start after its end
        Forms.open("hcsi_sinsurfilestd", "702", params("sinsur_file_id", "104", "ishispage", "true"));
        // 2024-08-01 is after version 702's end, 2024-06-30.
        Forms.set("bsed 2024-08-01");
        Forms.answer(true);
        Output.drain();
        assertNull(Forms.doOperation(Forms.current(), "saveafteraudit", null));
        // The save is stopped with a tip and returns no result.
        assertTrue(Output.drain().get(0).startsWith("tip: "));
    }
}
