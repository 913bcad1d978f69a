/*
 * Turns each import row's JSON into a new object of the import entity by walking the JSON keys
 * recursively. Entry keys create entry rows, base-data keys are resolved with a database lookup,
 * and other scalar values are set directly. Lookups go through a cache shared by all rows of one
 * call. A failed match is added to the row's messages in the ImportLogger instead of stopping the
 * import. The message helpers build localized texts for row errors.
 */
package kd.sit.hcsi.business.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 引入数据转换：将引入行的JSON数据转换为实体对象（含分录），基础资料按编码、名称等匹配
 */
public class ImportDataConvert2DyObjHelper {

    private static final Log LOG = LogFactory.getLog(ImportDataConvert2DyObjHelper.class);

    /**
     * Resource project used to load every localized message below.
     */
    private static final String PROJECT = "sit-hcsi-business";

    /**
     * 基础资料匹配字段的优先顺序
     */
    private static final String[] MATCH_FIELDS = {"id", "number", "name"};

    private ImportDataConvert2DyObjHelper() {
    }

    /**
     * 组装引入数据：每行转换为 mainEntityType 的对象，存入行的 entityDyobj；基础资料匹配不到时记录该行失败
     *
     * @param mainEntityType       引入实体
     * @param rows                 引入行
     * @param logger               引入日志
     * @param permissionFilterMap  基础资料权限过滤（key：基础资料实体编码）
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rows, ImportLogger logger,
                                          Map<String, QFilter> permissionFilterMap) {
        // 同一批次内相同的基础资料值只查询一次
        Map<String, DynamicObject> basedataCache = new HashMap<>(64);
        for (ImportRowEntity row : rows) {
            // Each row gets a fresh object, which is stored under the entity name even when some
            // of its base data failed to match.
            DynamicObject entityDyObj = (DynamicObject) mainEntityType.createInstance();
            convert(row, row.getData(), entityDyObj, mainEntityType, logger, permissionFilterMap, basedataCache);
            row.setEntityDyobj(mainEntityType.getName(), entityDyObj);
        }
    }

    private static void convert(ImportRowEntity row, JSONObject data, DynamicObject target, DynamicObjectType type,
                                ImportLogger logger, Map<String, QFilter> permissionFilterMap, Map<String, DynamicObject> basedataCache) {
        if (data == null) {
            return;
        }
        // Keys that are neither entry nor base-data properties are set as plain values when
        // scalar; nested JSON objects or arrays under such keys are dropped.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            DynamicProperty property = type.getProperty(key);
            if (property instanceof EntryProp) {
                DynamicObjectCollection entryRows = target.getDynamicObjectCollection(key);
                // A value that is not a JSON array adds no rows. Each array element is converted
                // recursively with the entry's item type.
                if (value instanceof JSONArray) {
                    for (Object entryData : (JSONArray) value) {
                        DynamicObject entryRow = entryRows.addNew();
                        convert(row, (JSONObject) entryData, entryRow, ((EntryProp) property).getItemType(), logger, permissionFilterMap,
                                basedataCache);
                    }
                }
            } else if (property instanceof BasedataProp) {
                setBasedata(row, target, (BasedataProp) property, value, logger, permissionFilterMap, basedataCache);
            } else if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                target.set(key, value);
            }
        }
    }

    private static void setBasedata(ImportRowEntity row, DynamicObject target, BasedataProp property, Object value,
                                     ImportLogger logger, Map<String, QFilter> permissionFilterMap,
                                     Map<String, DynamicObject> basedataCache) {
        // A plain value is matched by number; for example "1001" looks up number = 1001.
        String matchField = "number";
        Object matchValue = value;
        if (value instanceof JSONObject) {
            JSONObject valueObject = (JSONObject) value;
            matchField = null;
            // For a JSON object, the first non-empty field among id, number and name wins, so
            // {"name":"X","number":"N1"} is matched by number.
            for (String field : MATCH_FIELDS) {
                if (valueObject.get(field) != null && !"".equals(valueObject.getString(field))) {
                    matchField = field;
                    break;
                }
            }
            // 未填写编码、名称时按引入模板给出的其他字段匹配，如工号
            if (matchField == null) {
                // Otherwise the first non-empty key, in the object's own iteration order, becomes
                // the match field.
                for (Map.Entry<String, Object> fieldValue : valueObject.entrySet()) {
                    if (fieldValue.getValue() != null && !"".equals(String.valueOf(fieldValue.getValue()))) {
                        matchField = fieldValue.getKey();
                        break;
                    }
                }
            }
            matchValue = matchField == null ? null : valueObject.get(matchField);
        }
        // A missing or empty value leaves the property unset and logs nothing.
        if (matchValue == null || "".equals(String.valueOf(matchValue))) {
            return;
        }
        String baseEntityId = property.getBaseEntityId();
        // The key joins entity, field and value, e.g. "<entity>|number|1001". A null result is
        // cached as well, so an unmatched value is queried only once per call but is logged for
        // every row that carries it.
        String cacheKey = baseEntityId + '|' + matchField + '|' + matchValue;
        DynamicObject basedata;
        if (basedataCache.containsKey(cacheKey)) {
            basedata = basedataCache.get(cacheKey);
        } else {
            basedata = queryBasedata(baseEntityId, matchField, matchValue, permissionFilterMap.get(baseEntityId));
            basedataCache.put(cacheKey, basedata);
        }
        if (basedata == null) {
            log(row.getRowIndex(), getBasedNoMatchMsg(row.getRowIndex(), property, matchField, target, property.getName()), logger);
            return;
        }
        target.set(property.getName(), basedata);
    }

    /**
     * 查询匹配的基础资料；历史模型的基础资料取当前版本
     */
    private static DynamicObject queryBasedata(String baseEntityId, String matchField, Object matchValue, QFilter permissionFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
        Object value = matchValue;
        // An id must be all digits after trimming: "12a" returns null without a query. The text is
        // converted to Long so it compares with the id column.
        if ("id".equals(matchField)) {
            String id = String.valueOf(matchValue).trim();
            if (!id.matches("\\d+")) {
                return null;
            }
            value = Long.valueOf(id);
        }
        QFilter matchFilter = new QFilter(matchField, "=", value);
        // When this base-data entity has a permission filter, it narrows the match, so data
        // outside the filter counts as not found.
        QFilter[] filters = permissionFilter == null ? new QFilter[]{matchFilter} : new QFilter[]{matchFilter, permissionFilter};
        DynamicObject[] basedatas = helper.loadDynamicObjectArray(filters);
        if (basedatas == null || basedatas.length == 0) {
            LOG.info("basedata not matched: {} {}={}", baseEntityId, matchField, matchValue);
            return null;
        }
        // Entities without an iscurrentversion property take the first row. Versioned entities
        // prefer the current version and fall back to the first row.
        if (basedatas[0].getDynamicObjectType().getProperty("iscurrentversion") == null) {
            return basedatas[0];
        }
        for (DynamicObject basedata : basedatas) {
            if (basedata.getBoolean("iscurrentversion")) {
                return basedata;
            }
        }
        return basedatas[0];
    }

    /**
     * 基础资料匹配不到的提示
     */
    public static String getBasedNoMatchMsg(int rowIndex, DynamicProperty property, String matchField, DynamicObject entityDyObj,
                                            String propKey) {
        // Uses the property's display name when a property is given, otherwise propKey.
        String fieldName = property == null ? propKey : property.getDisplayName().getLocaleValue();
        return MessageFormat.format(ResManager.loadKDString("“{0}”按“{1}”匹配不到有效的基础资料，请检查引入数据或数据权限。",
                "ImportDataConvert2DyObjHelper_0", PROJECT), fieldName, matchField);
    }

    /**
     * 数据状态不允许修改的提示
     */
    public static String getFieldCanNotModifiedErrorMsg(String statusName) {
        return MessageFormat.format(ResManager.loadKDString("数据状态为“{0}”，不允许修改。",
                "ImportDataConvert2DyObjHelper_1", PROJECT), statusName);
    }

    /**
     * 固定字段被修改的提示
     */
    public static String getFixedFieldModifiedErrorMsg(String propName, String value) {
        return MessageFormat.format(ResManager.loadKDString("“{0}”不允许修改，引入值为“{1}”。",
                "ImportDataConvert2DyObjHelper_2", PROJECT), propName, value);
    }

    /**
     * 必录字段为空的提示
     */
    public static String getMustFieldEmptyErrorMsg(String propName) {
        return MessageFormat.format(ResManager.loadKDString("“{0}”不能为空。",
                "ImportDataConvert2DyObjHelper_3", PROJECT), propName);
    }

    /**
     * 记录该行引入失败：写入 logger 的日志缓存（key：行号）
     */
    public static void log(int rowIndex, String msg, ImportLogger logger) {
        // Messages for one row collect in a list under its row index; the list is created on first
        // use.
        List<ImportLogger.ImportLog> logs = logger.getLogCache().computeIfAbsent(rowIndex, key -> new ArrayList<>(2));
        logs.add(new ImportLogger.ImportLog(rowIndex, msg));
    }
}
