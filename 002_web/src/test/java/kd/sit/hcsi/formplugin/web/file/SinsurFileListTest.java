/*
 * Drives the insurance-file list hcsi_sinsurfilelist, which load() opens after loading the data.
 * run() takes commands worded "do <op>", "set <field value>" or "select <ids>", and any other verb
 * is a click; it returns what Output collected meanwhile. The tests cover creating a file from the
 * list, opening a file on its pages through page config 51, changing the status of audited files,
 * deleting and abandoning, and the list's filters and lookups. Files 31 and 32 are audited (status
 * C) and 33 is a draft (A). file() reads a file again from the Store, so assertions see saved
 * state and not the form's model.
 */
package kd.sit.hcsi.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.AbstractListView;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Insurance files from their list (SinsurFileList) and the file's pages (SinsurFilePersonEdit,
 * SinsurFileSummaryPlugin).
 */
public class SinsurFileListTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        Records.load("[{entity:'bos_org',id:1,number:'O1',name:'中心'},{entity:'bd_country',id:1000001,number:'CN'},"
                + "{entity:'sitbs_placeofwelfare',id:2,name:'深圳'},"
                + "{entity:'sitbs_welfarepayer',id:3,number:'W1',name:'单位',org:1,placeofwelfare:2,country:1000001},"
                + "{entity:'hbss_empgroup',id:4,number:'G1',name:'组'},"
                + "{entity:'hrpi_person',id:11,name:'张三',personindexid:91},{entity:'hrpi_person',id:12,name:'李四',personindexid:92},"
                + "{entity:'hrpi_employee',id:21,boid:21,empnumber:'E1',person:11,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_employee',id:22,boid:22,empnumber:'E2',person:12,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_empposorgrel',id:23,employee:22,isprimary:true,iscurrentversion:true,datastatus:'1',businessstatus:'1'},"
                + "{entity:'hrpi_empentrel',id:24,employee:21,laborreltype:'全职',iscurrentversion:true},"
                + "{entity:'hcsi_sinsurfile',id:31,boid:31,number:'F1',person:11,employee:21,org:1,welfarepayer:3,empgroup:4,"
                + "manageregion:1000001,sinsurstatus:'normal',bsed:'2023-01-01',status:'C',iscurrentversion:true,datastatus:'1',modifytime:'2024-01-01'},"
                + "{entity:'hcsi_sinsurfile',id:32,boid:32,number:'F2',person:12,employee:22,org:1,welfarepayer:3,empgroup:4,"
                + "manageregion:1000001,sinsurstatus:'normal',bsed:'2023-01-01',status:'C',iscurrentversion:true,datastatus:'1'},"
                + "{entity:'hcsi_sinsurfile',id:33,boid:33,number:'F3',person:12,employee:22,org:1,welfarepayer:3,"
                + "sinsurstatus:'normal',bsed:'2023-01-01',status:'A',iscurrentversion:true},"
                + "{entity:'hcsi_sinsurperson',id:41,boid:41,person:11,placeofwelfare:2,status:'C',iscurrentversion:true},"
                + "{entity:'sitbs_pagecfg',id:51,taxregion:1000001,businesstype:'20',formid:'hcsi_sinsurfileview',"
                + "pagejson:'{\"toppage\":[{\"formid\":\"hcsi_sinsurfile_summary\"},{\"formid\":\"hcsi_sinsurfile\"}],"
                + "\"siderentry\":[{\"number\":\"20011s\"}]}'}]");
        // Each test starts on the list, and every later command acts on whatever form is current
        // at the time.
        Forms.open("hcsi_sinsurfilelist", null);
    }

    private static List<String> run(String... commands) {
        Output.drain();
        for (String c : commands) {
            // Splitting in two keeps the rest intact, so "set bsed 2024-01-01" hands "bsed
            // 2024-01-01" to Forms.set. A select splits that rest again on spaces into ids.
            String[] w = c.split(" ", 2);
            if ("do".equals(w[0])) {
                Forms.doOperation(Forms.current(), w[1], null);
            } else if ("set".equals(w[0])) {
                Forms.set(w[1]);
            } else if ("select".equals(w[0])) {
                Forms.select(Arrays.asList(w[1].split(" ")));
            } else {
                // Any first word not matched above falls through to a click of the second word, so
                // a misspelt verb becomes a click.
                Forms.click(w[1]);
            }
        }
        return Output.drain();
    }

    private static DynamicObject file(long id) {
        return Store.get().loadById("hcsi_sinsurfile", id);
    }

    @Test
    public void newFileIsSavedWithDefaultsThenOpens() {
        List<String> out = run("do new", "set person 12", "set employee 22", "set org 1", "set welfarepayer 3",
                "set manageregion 1000001", "set sinsurstatus seal", "set bsed 2024-01-01", "do save");
        // The load is ordered by id, and 31 to 33 already exist, so index 3 is the new file.
        DynamicObject saved = Store.get().load("hcsi_sinsurfile", null, "id").get(3);
        // The file's name is taken from person 12.
        assertEquals("李四", saved.getString("name"));
        // The theoretical payer defaults to the payer that was set, 3.
        assertEquals(3L, saved.getLong("welfarepayertheory.id"));
        assertEquals("A", saved.getString("status"));
        // A first file gets number 000001 from the coding rule, and boid equal to its own id.
        assertEquals("000001", saved.getString("number"));
        assertEquals(saved.getLong("id"), saved.getLong("boid"));
        // the dialog hands the id back, the list opens the file's pages with its header card
        assertTrue(out.contains("form closed: hcsi_sinsurfile"));
        assertTrue(out.contains("label name: 李四"));
        assertEquals(saved.getPkValue(), Forms.current().getModel().getDataEntity().getPkValue());
        // a lookup of files not submitted (f7type 1) offers the new draft
        ListShowParameter lookup = ShowFormHelper.createShowListForm("hcsi_sinsurfile", false, 0, true);
        lookup.setCustomParam("f7type", "1");
        Forms.show(null, lookup);
        assertTrue(((AbstractListView) Forms.current()).getRows().stream().anyMatch(r -> saved.getPkValue().equals(r.getPkValue())));
    }

    @Test
    public void openByNumberShowsCardPersonSideAndGuardsChanges() {
        // Clicking the number column of the selected row opens file 31 on the pages configured for
        // its region, with the employee card and employment relation.
        List<String> out = run("select 31", "click number");
        assertTrue(out.contains("label empnumber: E1"));
        assertTrue(out.contains("label laborreltype: 全职"));
        assertEquals(31L, Forms.current().getModel().getDataEntity().getLong("id"));
        // The history versions open on the side page, which is closed again to come back to the
        // file.
        assertTrue(run("do showhisversion").get(0).startsWith("form opened: sitbs_siderrelatepage"));
        Forms.closeCurrent(null);
        // another program saves the file meanwhile: this page may not save over it
        DynamicObject changed = file(31);
        // A newer modifytime in the Store makes the open page's copy stale, and saveafteraudit
        // refuses to save over it.
        changed.set("modifytime", new Date());
        Store.get().save("hcsi_sinsurfile", new DynamicObject[]{changed});
        assertEquals(Arrays.asList("error: 数据已发生变化，请退出后重新编辑。"), run("do saveafteraudit"));
    }

    @Test
    public void changeStatusOfAuditedFilesWithDefaults() {
        // Only the audited 31 and 32 are passed on, and draft 33 drops out. Their shared status
        // normal is offered, and with more than one file no date is defaulted.
        List<String> out = run("select 31 32 33", "do do_changesinsurstatus");
        assertTrue(out.get(0).contains("{sinsurstatus=normal, bsed=null, ids=[31,32]}"));
        // a date before the employment start, worded for the status change; the dialog stays open
        assertTrue(run("set sinsurstatus seal", "set bsed 2019-06-01", "click btnok")
                .contains("  FatalError [F1]: 生效日期不能早于用工开始日期：2020-01-01。"));
        // The success message comes with the licence note attached, and file 32 is sealed.
        assertTrue(run("set bsed 2024-06-01", "click btnok").contains("  message: 变更参保状态成功。没有可用的许可。"));
        assertEquals("seal", file(32).getString("sinsurstatus"));
        // a history copy a file, with the new status
        List<DynamicObject> files = Store.get().load("hcsi_sinsurfile", null, "id");
        // The change adds two records to the three loaded, one per changed file.
        assertEquals(2, files.size() - 3);
        // Index 4 is the second new record, and it carries the new status.
        assertEquals("seal", files.get(4).getString("sinsurstatus"));
        // one audited file: its date is the default; the same status again; no audited file
        assertTrue(run("select 31", "do do_changesinsurstatus").get(0).contains("{sinsurstatus=seal, bsed=2024-06-01, ids=[31]}"));
        // F1 is already sealed (停止缴纳), so the same status again is refused.
        assertTrue(run("click btnok").contains("  FatalError [F1]: 调整后参保状态不能等于当前参保状态【停止缴纳】。"));
        // back to normal needs a licence
        assertTrue(run("set sinsurstatus normal", "click btnok").contains("  FatalError [F1]: 没有可用的许可。"));
        Forms.closeCurrent(null);
        // With only the draft selected there is no dialog, just a tip.
        assertEquals(Arrays.asList("tip: 只有已审核的数据才能批量进行参保状态变更。"), run("select 33", "do do_changesinsurstatus"));
    }

    @Test
    public void deleteDraftAndAbandonAuditedWithNotice() {
        // One operation treats both kinds: draft 33 is removed and audited 32 is set to status E.
        List<String> out = run("select 33 32", "do donothing_delete");
        assertEquals("success: 删除成功。", out.get(0));
        assertNull(file(33));
        assertEquals("E", file(32).getString("status"));
        // the deleted draft's number is recycled, the abandoned file keeps its own
        List<DynamicObject> spare = Store.get().load("bos_coderulespare", null, null);
        assertEquals(1, spare.size());
        assertEquals("F3", spare.get(0).getString("number"));
    }

    @Test
    public void filtersOfTheListAndItsLookups() {
        // Files 31 and 32 are in group 4 (组), so the list shows two rows.
        assertTrue(run("set empgroup.name 组").contains("list hcsi_sinsurfilelist of hcsi_sinsurfile: 2 rows"));
        // A group name that no group has is reported as not offered, and no list is produced.
        assertEquals(Arrays.asList("filter empgroup.name: 另一组 is not offered"), run("set empgroup.name 另一组"));
        // as a lookup of audited files (f7type other than 1): versions in force only, the draft left out
        ListShowParameter lookup = ShowFormHelper.createShowListForm("hcsi_sinsurfile", false, 0, true);
        // With any f7type other than 1, only current audited files are listed: 31 and 32, without
        // draft 33.
        lookup.setCustomParam("f7type", "2");
        Forms.show(null, lookup);
        assertEquals(2, ((AbstractListView) Forms.current()).getRows().size());
    }
}
