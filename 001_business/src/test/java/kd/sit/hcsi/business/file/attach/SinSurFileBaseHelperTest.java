/*
 * Exercises the public static methods of SinSurFileBaseHelper that save or version a file's
 * insurance standard and bases. Rows are built as JSON, passed by reflection, and judged by the
 * error code of each failed row, with 0 meaning none failed. The import methods are checked by the
 * row index and message of each error. For standards, they are also checked by the success count
 * they leave in an app cache. All tests start from the same Store records, against which the
 * expected codes are chosen.
 */
package kd.sit.hcsi.business.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.cache.SITAppCache;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * The standard and base write API of SinSurFileBaseHelper, then the checks of its parameter
 * services (interface rows, Excel rows of the base imports) grouped by service.
 */
public class SinSurFileBaseHelperTest {
    /**
     * Names of the API methods the tests call by reflection; each takes a List of row maps.
     */
    private static final String SAVE = "saveSinSurFileStdAndBases";
    private static final String HIS = "hisChangeSinSurFileStdAndBases";
    private static final String BASES = "hisChangeSinSurBases";

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Attributes of the non-current versions, in force from 2024-01-01 on.
        String version = "iscurrentversion:false,status:'C',enable:'1',datastatus:'1',bsed:'2024-01-01',bsled:'2999-12-31'";
        String fileFields = "welfarepayer:1,enable:'1',iscurrentversion:true,sinsurstatus:'normal'";
        // Template of the current and history bases of file F2 (102): standard 61 through file
        // standard 701, with values 6000 for properties 1010 and 1020. Callers append the id,
        // boid, type and version flag.
        String base = "{entity:'hcsi_sinsurbase',sinsurfile:102,sinsurfilestd:701,sinsurstd:61,insured:true,datastatus:'1',bsed:'2024-01-01',"
                + "bsled:'2999-12-31',firstbsed:'2024-01-01',entryentity:[{insuranceprop:1010,numvalue:'6000'},{insuranceprop:1020,numvalue:'6000'}],";
        // Standard A (61) covers types 31 and 32, and its version 62 gives item 41 of type 31
        // round type '1'; C (65) covers only 31, and 66 is in no dimension reference. The
        // reference gets 2999 replaced with 2024 for version 72, giving 2024-01-01 to 2024-12-31,
        // and 2024 with 2025 for 73, giving 2025-01-01 to 2999-12-31. F1 and F3 have status 'A',
        // F2 and F4 'C', and only F2 has a file standard and bases.
        Records.load("[{entity:'sitbs_welfarepayer',id:1,placeofwelfare:2},"
                + "{entity:'sitbs_welfaretype',id:31,number:'PEN',name:'Pension',status:'C',enable:'1'},"
                + "{entity:'sitbs_welfaretype',id:32,number:'MED',name:'Medical',status:'C',enable:'1'},"
                + "{entity:'sitbs_welfaretype',id:33,number:'INJ',name:'Injury',status:'C',enable:'1'},"
                + "{entity:'sitbs_insuranceitem',id:41,insurancetypeattr:1010},{entity:'sitbs_insuranceitem',id:42,insurancetypeattr:1020},"
                + "{entity:'sitbs_sinsurstdcfg',id:51,insurtype:31,enable:'1',status:'C',iscurrentversion:true,rentryentity:[{insuritem:41},{insuritem:42}]},"
                + "{entity:'sitbs_sinsurstdcfg',id:52,insurtype:32,enable:'1',status:'C',iscurrentversion:true,rentryentity:[{insuritem:41},{insuritem:42}]},"
                + "{entity:'sitbs_sinsurstd',id:61,boid:61,name:'A',status:'C',enable:'1',stdentryentity:[{insurtype:31},{insurtype:32}]},"
                + "{entity:'sitbs_sinsurstd',id:62,boid:61," + version + ",stdentryentity:[{insurtype:31,subentryentity:[{insuritem:41,roundtype:'1'}]},{insurtype:32}]},"
                + "{entity:'sitbs_sinsurstd',id:63,boid:63,name:'B',status:'C',enable:'1',stdentryentity:[{insurtype:31},{insurtype:32}]},"
                + "{entity:'sitbs_sinsurstd',id:64,boid:63," + version + ",stdentryentity:[{insurtype:31},{insurtype:32}]},"
                + "{entity:'sitbs_sinsurstd',id:65,boid:65,name:'C',status:'C',enable:'1',stdentryentity:[{insurtype:31}]},"
                + "{entity:'sitbs_sinsurstd',id:66,boid:66,status:'C',enable:'1',stdentryentity:[{insurtype:31}]},"
                + "{entity:'sitbs_coanddimref',id:72,boid:71,welfarepayer:1," + version.replace("2999", "2024") + ",mulsinsurstd:[61,63,65]},"
                + "{entity:'sitbs_coanddimref',id:73,boid:71,welfarepayer:1," + version.replace("2024", "2025") + ",mulsinsurstd:[61,63,65]},"
                + "{entity:'hcsi_sinsurperson',id:401,person:201,placeofwelfare:2,datastatus:'1',bsed:'2020-01-01',bsled:'2999-12-31'},"
                + "{entity:'hcsi_sinsurperson',id:402,person:202,placeofwelfare:2,datastatus:'1',bsed:'2020-01-01',bsled:'2999-12-31'},"
                + "{entity:'hcsi_sinsurfile',id:101,boid:101,number:'F1',person:201,personindexid:301,status:'A'," + fileFields + "},"
                + "{entity:'hcsi_sinsurfile',id:102,boid:102,number:'F2',person:202,personindexid:302,status:'C'," + fileFields + "},"
                + "{entity:'hcsi_sinsurfile',id:103,boid:103,number:'F3',person:201,personindexid:303,status:'A'," + fileFields + "},"
                + "{entity:'hcsi_sinsurfile',id:104,boid:104,number:'F4',person:202,personindexid:304,status:'C'," + fileFields + "},"
                + "{entity:'hcsi_sinsurfilestd',id:701,boid:701,sinsurfile:102,sinsurstd:61,iscurrentversion:true,datastatus:'1',bsed:'2024-01-01',bsled:'2999-12-31'},"
                + "{entity:'hcsi_sinsurfilestd',id:702,boid:701,sinsurfile:102,sinsurstd:61,iscurrentversion:false,datastatus:'1',bsed:'2024-01-01',bsled:'2999-12-31'},"
                + base + "id:711,boid:711,welfaretype:31,iscurrentversion:true}," + base + "id:712,boid:711,welfaretype:31,iscurrentversion:false},"
                + base + "id:713,boid:713,welfaretype:32,iscurrentversion:true}," + base + "id:714,boid:713,welfaretype:32,iscurrentversion:false}]");
    }

    /** The error codes of the rows a method of the API returns, in their order. */
    @SuppressWarnings("unchecked")
    private static List<Object> codes(String method, String... rows) throws ReflectiveOperationException {
        // Each row string becomes a map, the named method is looked up with a List parameter and
        // invoked statically, and the errorCode of each failure in the result's data is collected
        // in order.
        List<Map<String, Object>> params = new ArrayList<>();
        for (String row : rows) {
            params.add(JSON.parseObject(row));
        }
        Map<String, Object> result = (Map<String, Object>) SinSurFileBaseHelper.class.getMethod(method, List.class).invoke(null, params);
        List<Object> codes = new ArrayList<>();
        for (Map<Object, Object> fail : (List<Map<Object, Object>>) result.get("data")) {
            codes.add(fail.get("errorCode"));
        }
        return codes;
    }

    private static int code(String method, String row) throws ReflectiveOperationException {
        List<Object> codes = codes(method, row);
        // A row that passes yields 0, so assertEquals(0, ...) means success.
        return codes.isEmpty() ? 0 : (Integer) codes.get(0);
    }

    private static String base(Object welfareType, String bsed, String personal) {
        // Property 1010 takes the given personal value, and 1020 is fixed at 8000.
        return "{welfareTypeId:" + welfareType + ",bsed:'" + bsed + "',insured:true,insuranceItem:[{insurancePropId:1010,insurancePropValue:'"
                + personal + "'},{insurancePropId:1020,insurancePropValue:'8000'}]}";
    }

    private static String std(Object file, Object std, String bsed, String bases) {
        // Object parameters, so that null prints as the JSON literal null and sends a row without
        // that id.
        return "{uniqueCode:'u',sinSurFileStd:{sinSurFileId:" + file + ",bsed:'" + bsed + "',sinSurStdId:" + std + "},sinSurFileBases:[" + bases + "]}";
    }

    private static String change(Object file, Object welfareType, String bsed, String personal) {
        // Inserts sinSurFileId by replacing the opening "{welfareTypeId", which only the outer
        // object from base() starts with, so the items stay as they were.
        return "{uniqueCode:'c',sinSurFileBase:" + base(welfareType, bsed, personal).replace("{welfareTypeId", "{sinSurFileId:" + file + ",welfareTypeId") + "}";
    }

    private static DynamicObject[] stored(String entity, QFilter filter) {
        return Store.get().load(entity, new QFilter[]{filter}, "bsed").toArray(new DynamicObject[0]);
    }

    @Test
    public void writeApiSavesAndVersionsStandardsAndBases() throws ReflectiveOperationException {
        // Standard A from 2024-03-01 on file F1, with bases for both of its types; no row fails.
        assertEquals(0, code(SAVE, std(101, 61, "2024-03-01", base(31, "2024-03-01", "8000.5") + "," + base(32, "2024-03-01", "9000"))));
        DynamicObject[] bases = stored("hcsi_sinsurbase", new QFilter("sinsurfile", "=", 101L).and("welfaretype", "=", 31L));
        // 8000.5 becomes "8001": property 1010 is held by item 41, and standard A's version 62
        // gives item 41 of type 31 round type '1'.
        assertEquals("8001", bases[0].getDynamicObjectCollection("entryentity").get(0).getString("numvalue"));
        assertEquals(41L, bases[0].getDynamicObjectCollection("entryentity").get(0).getLong("insuranceitem.id"));

        // F2 moves to standard B (63) from 2024-10-01 through the history change.
        assertEquals(0, code(HIS, std(102, 63, "2024-10-01", base(31, "2024-10-01", "9800") + "," + base(32, "2024-10-01", "7500"))));
        DynamicObject[] stds = stored("hcsi_sinsurfilestd", new QFilter("sinsurfile", "=", 102L).and("sinsurstd", "=", 63L));
        assertEquals("2024-10-01", new SimpleDateFormat("yyyy-MM-dd").format(stds[0].getDate("bsed")));
        // the changed bases point to the stored version of the standard
        long stdId = stored("hcsi_sinsurbase", new QFilter("sinsurfile", "=", 102L).and("bsed", "=", "2024-10-01"))[0].getLong("sinsurfilestd.id");
        assertNotNull(Store.get().loadById("hcsi_sinsurfilestd", stdId));

        // A base change of type 31 from 2024-11-01 stores a new version of base 711, hence boid
        // 711, and gives each entry its own entryboid.
        assertEquals(0, code(BASES, change(102, 31, "2024-11-01", "9900")));
        DynamicObject changed = stored("hcsi_sinsurbase", new QFilter("sinsurfile", "=", 102L).and("bsed", "=", "2024-11-01"))[0];
        assertEquals(711L, changed.getLong("boid"));
        assertEquals("9900", changed.getDynamicObjectCollection("entryentity").get(0).getString("numvalue"));
        assertNotEquals(changed.getDynamicObjectCollection("entryentity").get(0).getLong("entryboid"),
                changed.getDynamicObjectCollection("entryentity").get(1).getLong("entryboid"));
        // a changed copy of the current standard (ids as a Java caller passes them); no id, a draft file, no standard
        assertEquals(Arrays.asList(228, 218, 250), codes("hisChangeSinSurFileStds", "{uniqueCode:'s1',sinSurFileId:102L,bsled:'2025-12-31'}",
                "{uniqueCode:'s2'}", "{uniqueCode:'s3',sinSurFileId:103L}", "{uniqueCode:'s4',sinSurFileId:104L}"));
        // Of the call above, only row s1, a copy of F2's current standard ending 2025-12-31,
        // passes and is stored; s2 to s4 fail with the codes listed.
        assertEquals(1, stored("hcsi_sinsurfilestd", new QFilter("sinsurfile", "=", 102L).and("bsled", "=", "2025-12-31")).length);
    }

    @Test
    public void standardAndBaseRowChecks() throws ReflectiveOperationException {
        String ok = base(31, "2024-03-01", "8000");
        // Each row breaks one rule: 228 to 235 for a missing file id, standard id, bases, type,
        // insured flag or items, 247 and 202 for an unknown file or standard, and 217 for standard
        // 66, which no dimension reference of payer 1 lists.
        assertEquals(228, code(SAVE, std(null, 61, "2024-03-01", ok)));
        assertEquals(229, code(SAVE, std(101, null, "2024-03-01", ok)));
        assertEquals(231, code(SAVE, "{sinSurFileStd:{sinSurFileId:101,bsed:'2024-03-01',sinSurStdId:61}}"));
        assertEquals(232, code(SAVE, std(101, 61, "2024-03-01", "{bsed:'2024-03-01',insured:true,insuranceItem:[]}")));
        assertEquals(233, code(SAVE, std(101, 61, "2024-03-01", "{welfareTypeId:31,bsed:'2024-03-01',insuranceItem:[]}")));
        assertEquals(234, code(SAVE, std(101, 61, "2024-03-01", "{welfareTypeId:31,bsed:'2024-03-01',insured:true}")));
        assertEquals(235, code(SAVE, std(101, 61, "2024-03-01", "{welfareTypeId:31,bsed:'2024-03-01',insured:true,insuranceItem:[{}]}")));
        assertEquals(247, code(SAVE, std(999, 61, "2024-03-01", ok)));
        assertEquals(202, code(SAVE, std(101, 999, "2024-03-01", ok)));
        assertEquals(217, code(SAVE, std(101, 66, "2024-03-01", ok)));
        // Two rows, one failing: standard C (65) has only type 31, so the base of type 32 on F3 is
        // the one refused.
        assertEquals(Arrays.asList(236), codes(SAVE, std(101, 61, "2024-03-01", ok), std(103, 65, "2024-03-01", base(32, "2024-03-01", "1"))));
        // The same type twice in one row gives 203, and a base dated 2024-04-01 under a standard
        // dated 2024-03-01 gives 204.
        assertEquals(203, code(SAVE, std(101, 61, "2024-03-01", ok + "," + ok)));
        assertEquals(204, code(SAVE, std(101, 61, "2024-03-01", base(31, "2024-04-01", "1"))));
        // Personal values that are empty, not a number, or twelve digits long.
        assertEquals(213, code(SAVE, std(101, 61, "2024-03-01", base(31, "2024-03-01", ""))));
        assertEquals(245, code(SAVE, std(101, 61, "2024-03-01", base(31, "2024-03-01", "abc"))));
        assertEquals(211, code(SAVE, std(101, 61, "2024-03-01", base(31, "2024-03-01", "123456789012"))));
        // F2 already has file standard 701 and its bases, and the save is refused for it.
        assertEquals(248, code(SAVE, std(102, 61, "2024-03-01", ok)));
        // The same row twice: only the second is reported.
        assertEquals(Arrays.asList(241), codes(SAVE, std(101, 61, "2024-03-01", ok), std(101, 61, "2024-03-01", ok)));
        assertEquals(218, code(HIS, std(101, 63, "2024-03-01", ok)));
        // F2 is already on standard 61, and a history change onto 61 again is refused.
        assertEquals(215, code(HIS, std(102, 61, "2024-05-01", base(31, "2024-05-01", "1"))));
    }

    @Test
    public void baseChangeRowChecks() throws ReflectiveOperationException {
        // 228 without a file id, and 218 for F1, whose status is 'A', as in the standard checks.
        assertEquals(228, code(BASES, change(null, 31, "2024-11-01", "1")));
        assertEquals(218, code(BASES, change(101, 31, "2024-11-01", "1")));
        // Type 999 does not exist, and Injury (33) exists but F2 has no base of it.
        assertEquals(219, code(BASES, change(102, 999, "2024-11-01", "1")));
        assertEquals(223, code(BASES, change(102, 33, "2024-11-01", "1")));
        // 2023-06-01 is before F2's bases begin on 2024-01-01.
        assertEquals(221, code(BASES, change(102, 31, "2023-06-01", "1")));
        assertEquals(213, code(BASES, change(102, 31, "2024-11-01", "")));
        assertEquals(245, code(BASES, change(102, 31, "2024-11-01", "abc")));
        assertEquals(211, code(BASES, change(102, 31, "2024-11-01", "123456789012")));
        // Two changes to the same file and type in one call: the second fails.
        assertEquals(Arrays.asList(242), codes(BASES, change(102, 31, "2024-11-01", "1"), change(102, 31, "2024-12-01", "1")));
    }

    /** The Excel rows of the imports: the error message of each failed row by its row number. */
    private static Map<String, String> errors(List<Map<String, String>> errors) {
        // Maps row number (dataIndex) to error message, as the import methods return them.
        Map<String, String> byRow = new HashMap<>();
        for (Map<String, String> error : errors) {
            byRow.put(error.get("dataIndex"), error.get("errMsg"));
        }
        return byRow;
    }

    private static List<Map<String, Object>> rows(String... rows) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (String row : rows) {
            params.add(JSON.parseObject(row));
        }
        return params;
    }

    @Test
    public void importRowChecks() {
        // Columns are prefixed by welfare type number: PEN insured with both contributions at 8000
        // and MED not insured, under reference 72.
        String std = "bsed:'2024-03-01',sinsurstd:61,coandDimref:72,welfarepayer:1,'PEN.insured':'是','PEN.personalcontribution':'8000',"
                + "'PEN.companycontribution':'8000','MED.insured':'否'";
        // Rows 7 to 10 under import key 8: 7 passes, 8 repeats F1, 9 has no file number, and 10
        // starts in 2025, outside reference 72, whose range ends the message.
        Map<String, String> byRow = errors(SinSurFileBaseHelper.importStdAndBases(8L, rows("{index:7,'sinsurfile.number':'F1'," + std + "}",
                "{index:8,'sinsurfile.number':'F1'," + std + "}", "{index:9," + std + "}",
                "{index:10,'sinsurfile.number':'F3'," + std.replace("2024-03-01", "2025-03-01") + "}")));
        assertEquals(3, byRow.size());
        assertEquals(SinSurBaseErrorResultEnum.REPEAT_SIN_SUR_FILE.getErrorMessage().loadKDString(), byRow.get("8"));
        assertEquals(SinSurBaseErrorResultEnum.SIN_SUR_FILE_NUMBER_EMPTY.getErrorMessage().loadKDString(), byRow.get("9"));
        assertEquals(SinSurBaseErrorResultEnum.BSED_EXCEED_BUSINESS.getErrorMessage().loadKDString("F3", "2024-01-01", "2024-12-31"), byRow.get("10"));
        // The passing row is counted in the app cache named by getAppCacheKey(8).
        assertEquals(Integer.valueOf(1), SITAppCache.get(SinSurFileBaseHelper.getAppCacheKey(8L)).get("successCount", Integer.class));

        String change = "bsed:'2024-11-01',insured:'是',personalcontribution:'9900',companycontribution:'9900'";
        // Base changes under key 9: row 5 passes, 6 repeats F2 with Pension, 7 names F1 with
        // status 'A', and 8 has no type name, reported as a required column.
        byRow = errors(SinSurFileBaseHelper.importSinSurBase(9L, rows("{index:5,'sinsurfile.number':'F2','welfaretype.name':'Pension'," + change + "}",
                "{index:6,'sinsurfile.number':'F2','welfaretype.name':'Pension'," + change + "}",
                "{index:7,'sinsurfile.number':'F1','welfaretype.name':'Pension'," + change + "}", "{index:8,'sinsurfile.number':'F2'," + change + "}")));
        assertEquals(3, byRow.size());
        assertEquals(SinSurBaseErrorResultEnum.FILE_REPEAT_WELFARE_TYPE.getErrorMessage().loadKDString(), byRow.get("6"));
        assertEquals(SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS.getErrorMessage().loadKDString(), byRow.get("7"));
        assertEquals(SinSurBaseErrorResultEnum.MUST_INPUT.getErrorMessage().loadKDString("F2", "险种名称"), byRow.get("8"));
    }
}
