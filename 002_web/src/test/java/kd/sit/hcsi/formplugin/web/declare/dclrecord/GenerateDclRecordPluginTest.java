/*
 * Drives the supplementary-declaration dialog from the declaration record list and checks the
 * records and name lists it creates for period 9. Company 7 has a dimension reference row and file
 * 61, while company 8 has neither and uses the same rule 5. When both are picked, only company 7
 * gets a record, and the failure for 8 becomes a tip. Generating again for the same period and
 * company is refused because the record name is already taken.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;
import stubs.platform.Threads;

/**
 * The supplementary-declaration dialog returns period and companies to the record list,
 * which adds the records; their name lists come from the published batches.
 */
public class GenerateDclRecordPluginTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        Records.load("[{entity:'hcsi_sinsurdclrule',id:5,boid:5,status:'C',enable:'1',"
                + "entryentity:[{dclbusinessname:'增员',modifytype:'A',haswelfaretype:'0'}]},"
                + "{entity:'sitbs_welfarepayer',id:7,name:'甲',status:'C',enable:'1',sinsurdclrule:5},"
                + "{entity:'sitbs_welfarepayer',id:8,name:'乙',status:'C',enable:'1',sinsurdclrule:5},"
                + "{entity:'sitbs_sinsurperiod',id:9,name:'五月',periodtype:1010,enddate:'2024-05-31'},"
                + "{entity:'sitbs_coanddimref',id:71,welfarepayer:7,bsed:'2024-01-01',bsled:'2999-12-31',"
                + "iscurrentversion:false,enable:'1',status:'C',datastatus:'1'},"
                + "{entity:'hcsi_sinsurfile',id:61,boid:61,welfarepayer:7,status:'C',enable:'1',iscurrentversion:'1'}]");
    }

    private static List<String> click() {
        Forms.click("btnok");
        return Output.drain();
    }

    @Test
    public void pickedCompaniesGetRecords() {
        Forms.open("hcsi_dclrecordgenerate", null);
        // Opened directly, the dialog refuses; it opens only from donothing_generate on the record
        // list.
        assertEquals("form hcsi_dclrecordgenerate not opened", Output.drain().get(0));
        Forms.open("hcsi_dclrecord", null);
        Forms.doOperation(Forms.current(), "donothing_generate", null);
        Output.drain();
        // Period is checked before company, each missing value giving its own tip.
        assertTrue(click().contains("tip: 请按要求填写“社保期间”。"));
        Forms.set("period 9");
        assertTrue(click().contains("tip: 请按要求填写“实际参保单位”。"));
        Forms.set("insuredcompany 8");
        // With only company 8 the missing link is an error and no record is made.
        assertTrue(click().contains("error: 参保单位未关联参保标准，无法生成申报名单记录。"));

        Forms.set("insuredcompany 7,8");
        // With both companies, 8's failure is a tip prefixed with its name, while 7 still gets its
        // record.
        assertTrue(click().contains("tip: 乙：参保单位未关联参保标准，无法生成申报名单记录。"));
        List<DynamicObject> records = Store.get().load("hcsi_dclrecord", new QFilter[]{new QFilter("insuredcompany", "=", 7L)}, null);
        assertEquals(1, records.size());
        // The name joins company, period and the business name from rule 5's entry; the new record
        // has status E.
        assertEquals("甲-五月-增员", records.get(0).getString("name"));
        assertEquals("E", records.get(0).getString("dclstatus"));
        // the record's name list: the company's file
        Threads.awaitAll();
        List<DynamicObject> persons = Store.get().load("hcsi_dclperson", new QFilter[]{new QFilter("dclrecord", "=", records.get(0).getPkValue())}, null);
        assertEquals(1, persons.size());
        assertEquals(61L, persons.get(0).getLong("sinsurfilev.id"));

        // the same period again: the record's name is taken
        Forms.doOperation(Forms.current(), "donothing_generate", null);
        Forms.set("period 9");
        Forms.set("insuredcompany 7");
        // The record name from the first run already exists, so generation is refused.
        assertTrue(click().contains("tip: 名称为“甲-五月-增员”的申报记录已经存在，无法生成申报名单记录。"));
    }
}
