/*
 * Repairs the entry rows of calculation persons for every hcsi_sinsurtask record. execute builds
 * one map from insurance item id to its data type and data source, read once by SQL from
 * T_SITBS_INSURANCEITEM joined to T_SITBS_INSURANCEPROP, and shares it across all tasks. For each
 * task, updateCalPersonResult collects the calculation person ids, splits them into groups of 1000
 * and hands each group to updateData. updateData loads the entries, lets handleEntityData fix data
 * source, storage type and values in memory, and saves the group in its own transaction. The task
 * disables itself once every group is saved, or at once when no insurance task exists.
 */
package kd.sit.hcsi.business.task;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.CalDataTypeEnum;
import kd.sit.sitbp.common.util.SITListUtil;

public class SinsurCalPersonResultUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SinsurCalPersonResultUpdateTask.class);
    private static final int SPLIT_SIZE = 1000;
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = HRBaseServiceHelper.create("hcsi_calperson");
    /**
     * Item data sources that replace an entry's F data source in handleEntityData.
     */
    private static final Set<String> FETCH_DATA_SRC = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("T", "P", "U")));

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurtask");
        // The constant 1 = 1 filter matches every insurance task, so all of them are processed.
        DynamicObjectCollection insurTaskDys = helper.queryOriginalCollection("id", new QFilter("1", QCP.equals, 1).toArray());
        if (insurTaskDys == null || insurTaskDys.isEmpty()) {
            logger.info("SinsurCalPersonResultUpdateTask.execute: insurTaskDys is empty.");
            UpgradeTaskHelper.disableTask(this.taskId);
            return;
        }

        // Loaded once before the loop, so each task and group reads the same item properties.
        Map<Long, ItemPropDto> itemPropMap = getItemPropMap();
        for (DynamicObject insurTaskDy : insurTaskDys) {
            updateCalPersonResult(insurTaskDy, itemPropMap);
        }

        logger.info("SinsurCalPersonResultUpdateTask.execute: update successfully.");
        UpgradeTaskHelper.disableTask(this.taskId);
    }

    private void updateCalPersonResult(DynamicObject insurTaskDy, Map<Long, ItemPropDto> itemPropMap) {
        // 取任务下的计算人员
        QFilter filter = new QFilter("sinsurtask.id", QCP.equals, insurTaskDy.getLong("id"));
        DynamicObjectCollection calPersonDys = CAL_PERSON_HELPER.queryOriginalCollection("id", filter.toArray());
        if (calPersonDys == null || calPersonDys.isEmpty()) {
            return;
        }
        List<Long> calPersonIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id"))
                .collect(Collectors.toList());
        // 按批次更新计算人员结果
        List<List<Long>> subCalPersonIdsList = SITListUtil.split(calPersonIds, SPLIT_SIZE);
        for (List<Long> subCalPersonIds : subCalPersonIdsList) {
            updateData(subCalPersonIds, itemPropMap);
        }
    }

    /**
     * 获取项目id和其属性的map
     */
    private Map<Long, ItemPropDto> getItemPropMap() {
        Map<Long, ItemPropDto> itemPropMap = new HashMap<>(64);
        String selectSql = "SELECT T1.FDATATYPEID datatype, T1.FID id, T2.FDATASRC datasrc FROM T_SITBS_INSURANCEITEM T1 INNER JOIN T_SITBS_INSURANCEPROP T2 ON T1.FINSURANCETYPEATTRID = T2.FID";
        DataSet dataSet = HRDBUtil.queryDataSet("SinsurCalPersonResultUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                // Rows with id 0 are left out of the map, so entries pointing at item 0 are
                // skipped later.
                if (Long.valueOf(0).equals(id)) {
                    continue;
                }
                Long dataType = row.getLong("datatype");
                String dataSrc = row.getString("datasrc");
                ItemPropDto itemPropDto = new ItemPropDto(id, dataType, dataSrc);
                itemPropMap.put(id, itemPropDto);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return itemPropMap;
    }

    private void updateData(List<Long> subCalPersonIds, Map<Long, ItemPropDto> itemPropMap) {
        QFilter filter = new QFilter("id", QCP.in, subCalPersonIds);
        // Loads the entry fields that handleEntityData reads and changes, so the save below writes
        // those edits back.
        DynamicObject[] calPersonDys = CAL_PERSON_HELPER.query("id,insuranceitem.id,entryentity.isnull,entryentity.storagetype,entryentity.numvalue,entryentity.amountvalue,entryentity.datasrc,", filter.toArray());
        if (calPersonDys == null || calPersonDys.length == 0) {
            return;
        }
        Map<Long, Set<Long>> calPersonIdAndInvalidItemIds = new HashMap<>(16);
        for (DynamicObject calPersonDy : calPersonDys) {
            DynamicObjectCollection entryEntity = calPersonDy.getDynamicObjectCollection("entryentity");
            // Collects ids of items whose data type is neither number nor amount; these entries
            // keep an empty storage type and are only logged after the save.
            Set<Long> invalidItemIds = new HashSet<>(16);
            this.handleEntityData(entryEntity, itemPropMap, invalidItemIds);
            if (!invalidItemIds.isEmpty()) {
                calPersonIdAndInvalidItemIds.put(calPersonDy.getLong("id"), invalidItemIds);
            }
        }
        // 在新事务中保存计算人员
        TXHandle txHandle = TX.requiresNew();
        try {
            CAL_PERSON_HELPER.save(calPersonDys);
        } catch (Exception ex) {
            logger.error("SinsurCalPersonResultUpdateTask.updateData subCalPersonIds are {}: ", JSONObject.toJSONString(subCalPersonIds));
            logger.error("SinsurCalPersonResultUpdateTask.updateData error, info: ", ex);
            txHandle.markRollback();
            throw new KDBizException(ex, new ErrorCode("", ex.toString()), new Object[0]);
        } finally {
            txHandle.close();
        }
        if (!calPersonIdAndInvalidItemIds.isEmpty()) {
            logger.error("SinsurCalPersonResultUpdateTask.updateData error, calPersonIdAndInvalidItemIds: {}", JSONObject.toJSONString(calPersonIdAndInvalidItemIds));
        }
    }

    /**
     * Works on each entry row in place; entries whose item is not in itemPropMap are left
     * untouched.
     */
    private void handleEntityData(DynamicObjectCollection entryEntity, Map<Long, ItemPropDto> itemPropMap, Set<Long> invalidItemIds) {
        for (DynamicObject entity : entryEntity) {
            long insuranceItemId = entity.getLong("insuranceitem.id");
            ItemPropDto itemPropDto = itemPropMap.get(insuranceItemId);
            if (itemPropDto == null) {
                continue;
            }
            String dataSrc = entity.getString("datasrc");
            // Only an F source is replaced, and only by T, P or U from the item; any other
            // combination keeps the entry's own source.
            if ("F".equals(dataSrc) && FETCH_DATA_SRC.contains(itemPropDto.getDataSrc())) {
                entity.set("datasrc", itemPropDto.getDataSrc());
            }
            String storageType = entity.getString("storagetype");
            // Entries that already have a storage type keep their values as they are; only empty
            // ones are filled from the item's data type.
            if (HRStringUtils.isEmpty(storageType)) {
                boolean isNumber = Long.valueOf(CalDataTypeEnum.NUMBER.getId()).equals(itemPropDto.getDataTypeId());
                boolean isAmount = Long.valueOf(CalDataTypeEnum.AMOUNT.getId()).equals(itemPropDto.getDataTypeId());
                if (!isNumber && !isAmount) {
                    invalidItemIds.add(insuranceItemId);
                    continue;
                }
                String lastStorageType = isNumber ? "number" : "amount";
                entity.set("storagetype", lastStorageType);
                BigDecimal amountValue = entity.getBigDecimal("amountvalue");
                BigDecimal numValue = entity.getBigDecimal("numvalue");
                // A nonzero amount wins over the number: amount 3 and number 5 give 3, amount 0
                // and number 12.5 give 12.5, and both zero give 0.
                BigDecimal lastValue = amountValue.compareTo(BigDecimal.ZERO) != 0 ? amountValue :
                        numValue.compareTo(BigDecimal.ZERO) != 0 ? numValue : BigDecimal.ZERO;
                // The chosen value moves into the field matching the data type and the other field
                // is zeroed; for a number item, amount 0 and number 12.5 end as numvalue 12.5 and
                // amountvalue 0.
                if (isNumber) {
                    entity.set("numvalue", lastValue);
                    entity.set("amountvalue", BigDecimal.ZERO);
                } else {
                    entity.set("amountvalue", lastValue);
                    entity.set("numvalue", BigDecimal.ZERO);
                }
                // isnull is cleared only for a nonzero value; a zero result leaves the stored flag
                // as it was.
                if (lastValue.compareTo(BigDecimal.ZERO) != 0) {
                    entity.set("isnull", Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Holds one item's id, data type id and data source as read by getItemPropMap;
     * handleEntityData uses only the data type and source.
     */
    static class ItemPropDto {
        /**
         * 项目id
         */
        private Long itemId;
        /**
         * 数据类型
         */
        private Long dataTypeId;
        /**
         * 数据来源
         */
        private String dataSrc;

        public ItemPropDto() {
        }

        public ItemPropDto(Long itemId, Long dataTypeId, String dataSrc) {
            this.itemId = itemId;
            this.dataTypeId = dataTypeId;
            this.dataSrc = dataSrc;
        }

        public Long getItemId() {
            return itemId;
        }

        public void setItemId(Long itemId) {
            this.itemId = itemId;
        }

        public Long getDataTypeId() {
            return dataTypeId;
        }

        public void setDataTypeId(Long dataTypeId) {
            this.dataTypeId = dataTypeId;
        }

        public String getDataSrc() {
            return dataSrc;
        }

        public void setDataSrc(String dataSrc) {
            this.dataSrc = dataSrc;
        }
    }

}
