package kd.sit.hcsi.business.declare.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.form.FormView;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.export.DclPersonDownLoadTask;
import kd.sit.hcsi.business.declare.mq.BatchDclRecordPublisher;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Declaration name list: status write-back, update of the list (J26) and export (J23).
 */
public class DclRecordServiceTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        Records.load("[{entity:'hcsi_dclrecord',id:1,number:'R1',name:'一月',dclstatus:'C',lockstatus:'0',"
                + "insuredcompany:7,period:8,sinsurdclrule:5,dclbusinessname:'增员'},"
                + "{entity:'hcsi_sinsurdclrule',id:5,boid:5,number:'G1',name:'规则',"
                + "entryentity:[{dclbusinessname:'增员',modifytype:'A',haswelfaretype:'0'}]},"
                + "{entity:'sitbs_welfarepayer',id:7,name:'单位'},"
                + "{entity:'hcsi_sinsurfile',id:61,boid:61,number:'F2',name:'张三',welfarepayer:7,status:'C',enable:'1',iscurrentversion:'1'},"
                + "{entity:'hcsi_sinsurfile',id:62,boid:62,number:'F1',name:'李四',welfarepayer:7,status:'C',enable:'1',iscurrentversion:'1'},"
                + "{entity:'hcsi_dclperson',id:11,dclrecord:1,dclstatus:'C',sinsurfilev:61,insuredcompany:7},"
                + "{entity:'hcsi_dclperson',id:12,dclrecord:1,dclstatus:'C',sinsurfilev:62,insuredcompany:7}]");
    }

    private static String status() {
        return Store.get().loadById("hcsi_dclrecord", 1L).getString("dclstatus");
    }

    private static void person(long id, String dclStatus) {
        DynamicObject personDy = Store.get().loadById("hcsi_dclperson", id);
        personDy.set("dclstatus", dclStatus);
        Store.get().save("hcsi_dclperson", new DynamicObject[]{personDy});
    }

    @Test
    public void recordStatusFollowsPersons() {
        person(11, "A");
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_mark_declare");
        assertEquals("B", status());
        person(12, "A");
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_mark_declare");
        assertEquals("A", status());
        person(11, "C");
        person(12, "C");
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_undeclare");
        assertEquals("C", status());
        Store.get().delete("hcsi_dclperson", Arrays.asList(11L, 12L));
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_undeclare");
        assertEquals("E", status());
    }

    @Test
    public void updatePersonsPublishesBatch() {
        DclPersonCacheDTO dto = new DclPersonCacheDTO();
        dto.setDclRecordId(1L);
        Optional<IDclRecordType> type = DclRecordService.getDclPersonListView(null, dto);
        assertTrue(type.isPresent());
        type.get().generateRecord();
        String message = MQFactory.get().poll(BatchDclRecordPublisher.MQ_QUEUE);
        assertTrue(message.contains("\"dclRecordId\":1"), message);

        DynamicObject ruleDy = Store.get().loadById("hcsi_sinsurdclrule", 5L);
        ruleDy.getDynamicObjectCollection("entryentity").get(0).set("dclbusinessname", "减员");
        Store.get().save("hcsi_sinsurdclrule", new DynamicObject[]{ruleDy});
        assertThrows(KDBizException.class, () -> DclRecordService.getDclPersonListView(null, dto));
    }

    @Test
    public void exportPersons() {
        Map<Long, Long> recordIdAndScmVIdMap = new LinkedHashMap<>(1);
        recordIdAndScmVIdMap.put(1L, null);
        FormShowParameter parameter = new FormShowParameter();
        DclPersonDownLoadTask task = new DclPersonDownLoadTask(recordIdAndScmVIdMap, new FormView(parameter, null));
        List<Long> ids = Arrays.asList(11L, 12L);
        task.addData("1", 100, ids, 1);
        BatchResult<Map<String, Object>> result = MultiThreadTaskExecutor.execute(task, true,
                SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(2, result.getData().get("total"));
        assertFalse(Collections.disjoint(Output.drain(), Collections.singletonList("download: " + result.getData().get("url"))));
    }
}
