/*
 * Fills the item-result columns of social-insurance detail list rows. inputDetailResultToDetailCol
 * loads the detail entities for all rows in one query. It writes each displayed item's value into
 * the column named after the item id, records which columns hold covered results, and then lets
 * SocialInsuranceCalHelper.assembleSumItemData fill the sum columns. getSumValue totals entry
 * amounts per item over hcsi_calperson records that match the given filters. A single shared
 * instance is reached through getInstance.
 */
package kd.sit.hcsi.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredSumItem;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;

/**
 * 社保明细列表的项目结果：把计算明细分录的值填入以项目id命名的列，并计算合计行
 */
public class SocialDetailResultService {

    private static final SocialDetailResultService INSTANCE = new SocialDetailResultService();

    private static final String ITEM_ID_KEY = "entryentity.insuranceitem.id";

    /**
     * 被中心覆盖（手工调整）的结果的数据来源
     */
    private static final String DATA_SRC_COVERED = "R";

    private SocialDetailResultService() {
    }

    public static SocialDetailResultService getInstance() {
        return INSTANCE;
    }

    /**
     * 按行的计算明细id取结果分录，险种项目按存储类型取数值或金额（为空时为null），合计项为其组成项目金额之和；
     * resultCoverMap 记录行号 → 被覆盖结果的列
     */
    public void inputDetailResultToDetailCol(DynamicObjectCollection rows, List<InsuredStandard> items, String entityNumber,
                                             Map<Integer, Set<String>> resultCoverMap) {
        if (rows == null || rows.isEmpty() || items == null || items.isEmpty()) {
            return;
        }
        Set<Long> itemIds = new HashSet<>(items.size());
        List<Long> sumItemIds = new ArrayList<>(4);
        for (InsuredStandard item : items) {
            // Standards of type "2" are sum items. Every other type is an ordinary item whose
            // result is read directly from the entries.
            if ("2".equals(item.getType())) {
                sumItemIds.add(item.getInsuredItemId());
            } else {
                itemIds.add(item.getInsuredItemId());
            }
        }
        // Sum-item definitions are queried only when the list contains at least one sum item.
        List<InsuredSumItem> sumItemList = sumItemIds.isEmpty() ? new ArrayList<>(0)
                : SocialInsuranceCalHelper.getSumItemList(new QFilter("id", "in", sumItemIds));
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add(row.getLong("id")));
        Map<Long, DynamicObjectCollection> resultMap = new HashMap<>(rows.size());
        // One load covers all rows, and resultMap indexes each detail's result entries by its id,
        // which is the row's id.
        for (DynamicObject detail : new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter("id", "in", ids).toArray())) {
            resultMap.put(detail.getLong("id"), detail.getDynamicObjectCollection("entryentity"));
        }
        for (int index = 0; index < rows.size(); index++) {
            DynamicObject row = rows.get(index);
            DynamicObjectCollection results = resultMap.get(row.getLong("id"));
            Set<String> coverSet = new HashSet<>(4);
            // Every index gets a cover set before the null check. As a result, resultCoverMap has
            // an entry for each row, including rows whose detail was not found.
            resultCoverMap.put(index, coverSet);
            if (results == null) {
                continue;
            }
            for (DynamicObject result : results) {
                Long itemId = result.getLong("insuranceitem.id");
                // Results for items that are not among the displayed items are ignored.
                if (!itemIds.contains(itemId)) {
                    continue;
                }
                String key = String.valueOf(itemId);
                // The isnull flag wins over stored values, so a blank result stays null instead of
                // showing a stored zero.
                if (result.getBoolean("isnull")) {
                    row.set(key, null);
                } else {
                    // Storage type "number" reads numvalue; any other storage type reads
                    // amountvalue.
                    row.set(key, "number".equals(result.getString("storagetype")) ? result.getBigDecimal("numvalue")
                            : result.getBigDecimal("amountvalue"));
                }
                if (DATA_SRC_COVERED.equals(result.getString("datasrc"))) {
                    coverSet.add(key);
                }
            }
            // Sum columns are assembled after the item columns for the row are set, using the same
            // result entries.
            SocialInsuranceCalHelper.assembleSumItemData(sumItemList, null, row, results, "1");
        }
    }

    /**
     * 满足条件的计算明细中各险种项目的金额合计；只统计条件中 entryentity.insuranceitem.id 指定的项目
     */
    public Map<Long, BigDecimal> getSumValue(List<QFilter> filters) {
        // itemIds stays null when no filter on the item-id property carries a collection, and then
        // every item is summed. If several such filters are present, the last one decides.
        Set<Long> itemIds = null;
        for (QFilter filter : filters) {
            if (filter != null && ITEM_ID_KEY.equals(filter.getProperty()) && filter.getValue() instanceof Collection) {
                itemIds = new HashSet<>(16);
                for (Object itemId : (Collection<?>) filter.getValue()) {
                    // Each element is cast to Number. A non-numeric element throws
                    // ClassCastException.
                    itemIds.add(((Number) itemId).longValue());
                }
            }
        }
        // Selecting entry fields returns one row per entry, so each row carries a single item's
        // amount.
        DynamicObjectCollection rows = new HRBaseServiceHelper("hcsi_calperson").queryOriginalCollection(
                "id," + ITEM_ID_KEY + ",entryentity.amountvalue,entryentity.isnull", filters.toArray(new QFilter[0]));
        Map<Long, BigDecimal> sumMap = new HashMap<>(16);
        for (DynamicObject row : rows) {
            Long itemId = row.getLong(ITEM_ID_KEY);
            BigDecimal amount = row.getBigDecimal("entryentity.amountvalue");
            // For example, entries (item 1, 100), (item 1, 50) and (item 2, null) with no item
            // filter give {1=150}. Item 2 is skipped because its amount is null.
            if ((itemIds != null && !itemIds.contains(itemId)) || row.getBoolean("entryentity.isnull") || amount == null) {
                continue;
            }
            sumMap.merge(itemId, amount, BigDecimal::add);
        }
        return sumMap;
    }
}
