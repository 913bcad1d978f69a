/*
 * Runs each upgrade task through the scheduler stub on a store reloaded before every test with one
 * person, employee, payer, two item props, two insurance items, three files, two tasks and two
 * calc persons. Scheduler.run returns a flag that the second runs assert false once the job is
 * disabled after its first pass. Each test checks the fields one task fills: person index ids on
 * files, display fields on calc persons, task item lists, task orgs, normalised result rows and
 * adjust flags.
 */
package kd.sit.hcsi.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubs.platform.Records;
import stubs.platform.Scheduler;
import stubs.platform.Store;

/**
 * The upgrade tasks as the scheduler runs them, on the store's tables.
 */
public class UpgradeTaskTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        // File 10 points to person 1 (index 91), file 11 to a person that does not exist and file
        // 12 already has index 5; person 30 has no display fields and two 'F' rows, person 31 has
        // display fields and one 'R' amount row.
        Records.load("[{entity:'hrpi_person',id:1,name:'张三',personindexid:91},"
                + "{entity:'hrpi_employee',id:2,person:1,empnumber:'E1'},"
                + "{entity:'bos_org',id:3},{entity:'sitbs_welfarepayer',id:4,org:3},"
                + "{entity:'sitbs_insuranceprop',id:5,datasrc:'T'},{entity:'sitbs_insuranceprop',id:6,datasrc:'C'},"
                + "{entity:'sitbs_insuranceitem',id:7,datatype:1020,insurancetypeattr:5},"
                + "{entity:'sitbs_insuranceitem',id:8,datatype:1030,insurancetypeattr:6},"
                + "{entity:'hcsi_sinsurfile',id:10,number:'F1',person:1},{entity:'hcsi_sinsurfile',id:11,person:99},"
                + "{entity:'hcsi_sinsurfile',id:12,person:1,personindexid:5},"
                + "{entity:'hcsi_sinsurtask',id:20,welfarepayer:4},{entity:'hcsi_sinsurtask',id:21,welfarepayer:4,org:3,mulinsuranceitem:[8]},"
                + "{entity:'hcsi_calperson',id:30,sinsurtask:20,sinsurfilev:10,employee:2,entryentity:["
                + "{insuranceitem:7,datasrc:'F',numvalue:12.5},{insuranceitem:8,datasrc:'F',numvalue:1}]},"
                + "{entity:'hcsi_calperson',id:31,sinsurtask:20,namedb:'N',filenumberdb:'X',empnumberdb:'Y',"
                + "entryentity:[{insuranceitem:7,datasrc:'R',storagetype:'amount',amountvalue:3}]}]");
    }

    private static boolean run(Class<?> task) throws Exception {
        return Scheduler.get().run(task.getName());
    }

    private static DynamicObject load(String entity, long id) {
        return Store.get().loadById(entity, id);
    }

    @Test
    public void personIndexFilledOnceAndJobDisabled() throws Exception {
        assertTrue(run(SinsurFilePersonIndexIdUpdateTask.class));
        // File 10 takes its person's index 91.
        assertEquals(91L, load("hcsi_sinsurfile", 10).getLong("personindexid"));
        // A file whose person is missing gets -1, and an index already set is kept.
        assertEquals(-1L, load("hcsi_sinsurfile", 11).getLong("personindexid"));
        assertEquals(5L, load("hcsi_sinsurfile", 12).getLong("personindexid"));
        // The second run returns false: the job does not run again.
        assertFalse(run(SinsurFilePersonIndexIdUpdateTask.class));
    }

    @Test
    public void calPersonNamesFilledWhereMissing() throws Exception {
        run(SinsurCalPersonFieldDataUpdateTask.class);
        DynamicObject filled = load("hcsi_calperson", 30);
        assertEquals("张三", filled.getString("namedb"));
        assertEquals("F1", filled.getString("filenumberdb"));
        assertEquals("E1", filled.getString("empnumberdb"));
        // Person 31 already had its display fields, so they are not overwritten.
        assertEquals("N", load("hcsi_calperson", 31).getString("namedb"));
    }

    @Test
    public void taskItemsRebuiltFromPersons() throws Exception {
        run(SinsurTaskInsuranceItemUpdateTask.class);
        // Task 20's items come from its persons' result rows (7 and 8); task 21 has no persons and
        // keeps its existing [8].
        assertEquals("[7, 8]", items(20).toString());
        assertEquals("[8]", items(21).toString());
        Store.get().clear();
        // no task at all: nothing saved, the job is still disabled
        assertTrue(run(SinsurTaskInsuranceItemUpdateTask.class));
        assertFalse(run(SinsurTaskInsuranceItemUpdateTask.class));
    }

    private static List<Long> items(long taskId) {
        DynamicObjectCollection rows = load("hcsi_sinsurtask", taskId).getDynamicObjectCollection("mulinsuranceitem");
        // Sorted so the comparison does not depend on row order.
        return rows.stream().map(r -> r.getLong("fbasedataid_id")).sorted().collect(Collectors.toList());
    }

    @Test
    public void taskOrgTakenFromPayer() throws Exception {
        load("hcsi_sinsurtask", 21).getLong("org");
        run(SinsurTaskOrgIdUpdateTask.class);
        // Task 20 had no org and takes org 3 from payer 4; task 21 already had 3.
        assertEquals(3L, load("hcsi_sinsurtask", 20).getLong("org.id"));
        assertEquals(3L, load("hcsi_sinsurtask", 21).getLong("org.id"));
    }

    @Test
    public void resultsNormalisedByItemType() throws Exception {
        run(SinsurCalPersonResultUpdateTask.class);
        DynamicObjectCollection rows = load("hcsi_calperson", 30).getDynamicObjectCollection("entryentity");
        // Item 7's prop has datasrc 'T', so the row takes it, becomes an amount row, moves 12.5
        // from numvalue into amountvalue and zeroes numvalue.
        assertEquals("T", rows.get(0).getString("datasrc"));
        assertEquals("amount", rows.get(0).getString("storagetype"));
        assertEquals(0, new BigDecimal("12.5").compareTo(rows.get(0).getBigDecimal("amountvalue")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("numvalue")));
        // a text item is invalid for a result: left as it was
        assertEquals("F", rows.get(1).getString("datasrc"));
        assertEquals("", rows.get(1).getString("storagetype"));
    }

    @Test
    public void adjustedPersonsMarked() throws Exception {
        run(SinsurCalPersonAdjustStatusUpdateTask.class);
        assertFalse(load("hcsi_calperson", 30).getBoolean("isadjust"));
        // Person 31, whose row has datasrc 'R', is marked; person 30, with only 'F' rows, is not.
        assertTrue(load("hcsi_calperson", 31).getBoolean("isadjust"));
    }
}
