/*
 * Picks and loads display-scheme settings for social-insurance detail pages.
 * getDisplaySchemaIdByTaskId goes from a task to its insured company and then to that company's
 * usable schemes. getDisplaySchemaInfoListFromCacheOrDB returns the scheme's info map. It serves
 * the map from the page cache as a Base64 string when one is stored, and otherwise builds it with
 * loadDisplaySchemaInfo and stores it under "displaySchemaInfo_" plus the scheme id.
 * clearPageCache removes that same key, so the next read rebuilds the map from the database.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保明细显示方案（hcsi_displayscheme）：方案的列、标题、排序、冻结列与高亮色，按页面缓存
 */
public class DisplaySchemeService {

    private static final Log LOG = LogFactory.getLog(DisplaySchemeService.class);

    private static final String ENTITY_DISPLAY_SCHEME = "hcsi_displayscheme";

    private static final String CACHE_KEY_PREFIX = "displaySchemaInfo_";

    /**
     * Entry rows of these two types take their column key and display name from the referenced
     * insurance item or sum item, not from the row's own field.
     */
    private static final String FIELD_TYPE_ITEM = "3";

    private static final String FIELD_TYPE_SUM_ITEM = "4";

    private DisplaySchemeService() {
    }

    /**
     * 任务参保单位的已审核可用方案，优先默认方案；没有方案或任务不存在时为null
     */
    public static Long getDisplaySchemaIdByTaskId(Long taskId) {
        DynamicObject task = getSinsurTask(taskId);
        if (task == null) {
            return null;
        }
        // Schemes are matched to the task's welfare payer through a multi-select base-data field.
        // Only schemes with status "C" and enable "1" are considered.
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", task.getLong("welfarepayer.id"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Ascending id order makes the fallback deterministic. With schemes 5, 9 and 12 and none
        // marked default, 5 is returned; if 9 is the default, 9 is returned.
        DynamicObject[] schemes = new HRBaseServiceHelper(ENTITY_DISPLAY_SCHEME).query("id,isdefault", filter.toArray(), "id asc");
        if (schemes.length == 0) {
            return null;
        }
        for (DynamicObject scheme : schemes) {
            if (scheme.getBoolean("isdefault")) {
                return scheme.getLong("id");
            }
        }
        return schemes[0].getLong("id");
    }

    /**
     * 方案信息，先取页面缓存，没有时从方案读取并缓存。键见 loadDisplaySchemaInfo
     */
    public static Map<String, Object> getDisplaySchemaInfoListFromCacheOrDB(Long displaySchId, IFormView view) {
        // A null view skips caching entirely, so every such call reloads the scheme from the
        // database.
        SITPageCache pageCache = view == null ? null : new SITPageCache(view);
        String cacheKey = CACHE_KEY_PREFIX + displaySchId;
        if (pageCache != null) {
            String cached = pageCache.get(cacheKey, String.class);
            // A missing or empty cached string counts as a miss, and the map is rebuilt.
            if (SITStringUtils.isNotEmpty(cached)) {
                return SerializationUtils.deSerializeFromBase64(cached);
            }
        }
        HashMap<String, Object> result = loadDisplaySchemaInfo(displaySchId);
        if (pageCache != null) {
            pageCache.put(cacheKey, SerializationUtils.serializeToBase64(result));
        }
        return result;
    }

    /**
     * Uses the same prefix and id as the getter, so the next get for this scheme reloads it.
     */
    public static void clearPageCache(SITPageCache pageCache, Long displaySchId) {
        pageCache.remove(CACHE_KEY_PREFIX + displaySchId);
    }

    /**
     * 任务（含参保单位），已删除时为null
     */
    public static DynamicObject getSinsurTask(Long taskId) {
        if (taskId == null) {
            return null;
        }
        // Loads only the id, the number and the welfare payer id, which getDisplaySchemaIdByTaskId
        // uses to select schemes.
        return new HRBaseServiceHelper("hcsi_sinsurtask").queryOriginalOne("id,number,welfarepayer.id",
                new QFilter("id", "=", taskId).toArray());
    }

    public static int count(QFilter filter) {
        // Counts display schemes that match the filter.
        return new HRBaseServiceHelper(ENTITY_DISPLAY_SCHEME).count(ENTITY_DISPLAY_SCHEME, filter.toArray());
    }

    /**
     * 按方案分录顺序整理：schInfoDataList（field、fieldname、showname、fieldtype；3 险种项目、4 合计项，按名称匹配），
     * orderBy 与 orderByFieldSet（排序列，项目列不参与），freezeColSet，insuranceItemList，sumItemList，highlightColor
     */
    private static HashMap<String, Object> loadDisplaySchemaInfo(Long displaySchId) {
        // The result always carries the list and set keys plus orderBy, even when the scheme is
        // missing. In that case the collections are empty and orderBy is "", while highlightColor
        // is absent.
        HashMap<String, Object> result = new HashMap<>(8);
        ArrayList<HashMap<String, String>> schInfoDataList = new ArrayList<>(16);
        HashSet<String> freezeColSet = new HashSet<>(8);
        LinkedHashSet<String> orderByFieldSet = new LinkedHashSet<>(4);
        List<String> orderByList = new ArrayList<>(4);
        Set<Long> itemIds = new LinkedHashSet<>(16);
        Set<Long> sumItemIds = new LinkedHashSet<>(4);
        DynamicObject scheme = displaySchId == null ? null : new HRBaseServiceHelper(ENTITY_DISPLAY_SCHEME).loadSingle(displaySchId);
        if (scheme != null) {
            result.put("highlightColor", scheme.getString("highlightcolor"));
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                String fieldType = row.getString("fieldtype");
                String field = row.getString("field");
                String fieldName = row.getString("fieldname");
                // An item row whose item reference is 0 is not treated as an item column. It falls
                // through to the sort-order check and keeps its own field value.
                if (FIELD_TYPE_ITEM.equals(fieldType) && row.getLong("insuranceitem.id") != 0L) {
                    itemIds.add(row.getLong("insuranceitem.id"));
                    // Item columns are keyed by the item id as text, so item 1001 becomes column
                    // "1001". SocialDetailResultService writes row values under the same key.
                    field = String.valueOf(row.getLong("insuranceitem.id"));
                    fieldName = row.getString("insuranceitem.name");
                } else if (FIELD_TYPE_SUM_ITEM.equals(fieldType) && row.getLong("sumitem.id") != 0L) {
                    sumItemIds.add(row.getLong("sumitem.id"));
                    field = String.valueOf(row.getLong("sumitem.id"));
                    fieldName = row.getString("sumitem.name");
                } else if (SITStringUtils.isNotEmpty(row.getString("sortorder")) && SITStringUtils.isNotEmpty(field)) {
                    orderByList.add(field + " " + row.getString("sortorder"));
                    orderByFieldSet.add(field);
                }
                // Freezing applies to every row type and uses the resolved key, so a frozen item
                // column is recorded by its item id.
                if (row.getBoolean("isfreeze") && SITStringUtils.isNotEmpty(field)) {
                    freezeColSet.add(field);
                }
                HashMap<String, String> schInfo = new HashMap<>(4);
                schInfo.put("field", field);
                schInfo.put("fieldname", fieldName);
                schInfo.put("showname", row.getString("showname"));
                schInfo.put("fieldtype", fieldType);
                schInfoDataList.add(schInfo);
            }
        } else {
            LOG.info("DisplaySchemeService.loadDisplaySchemaInfo: display scheme {} not exists", displaySchId);
        }
        result.put("schInfoDataList", schInfoDataList);
        result.put("freezeColSet", freezeColSet);
        result.put("orderByFieldSet", orderByFieldSet);
        // Sort clauses keep entry order, for example "number asc,name desc". The string is empty
        // when no row sets a sort order.
        result.put("orderBy", String.join(",", orderByList));
        // The list is built from the values of the map that getItemInfo returns for the collected
        // item ids.
        result.put("insuranceItemList", new ArrayList<InsuredStandard>(SocialInsuranceCalHelper.getItemInfo(itemIds).values()));
        // Sum items are queried only when at least one was found; otherwise an empty list is
        // stored and no "in" filter is built on an empty set.
        result.put("sumItemList", sumItemIds.isEmpty() ? new ArrayList<InsuredStandard>(0)
                : new ArrayList<>(SocialInsuranceCalHelper.getInsuredSumItemList(new QFilter("id", "in", sumItemIds))));
        return result;
    }
}
