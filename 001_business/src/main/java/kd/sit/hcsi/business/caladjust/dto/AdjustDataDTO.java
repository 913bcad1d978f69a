/*
 * Serializable holder for the state of an advanced-search page: the task id, the search text, the
 * ordered set of matched person ids, the attributes of the dynamic columns, and a Guava
 * HashBasedTable that maps a person id and a field key to a value. updateInstance is the entry
 * point that turns a missing or partly empty holder into one whose three collections are not null,
 * after which the plain getters and setters read and replace the fields directly.
 */
package kd.sit.hcsi.business.caladjust.dto;

import com.google.common.collect.HashBasedTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * @Description 高级查询功能页面状态信息容器DTO
 */
public class AdjustDataDTO implements Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    /*
    *核算任务ID
     */
    private Long calTaskId;
    /**
     * 文本搜索框中输入的搜索字符串
     */
    private String searchText;

    /**
     * 基于条件搜索且去除重复后的搜索的所有结果大集的缓存Set集合
     */
    private LinkedHashSet<Object> searchedCalPersonIdLinkedSet;

    /**
     * 动态列对应的字段ID及对应的属性Map, 主要用来存储通过Excel导入的动态列, 在后续的页面渲染时会用到
     */
    private LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap;

    /**
     * 基于条件搜索后得到 所有匹配成功的社保基数核算人员的id及对应的不固定数量的字段值信息的Map
     */
    private HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable;


    /**
     * Returns the argument when it is not null, or else a new instance, so callers must keep the
     * returned reference. Collections that already exist are left untouched; only null ones are
     * replaced with empty ones. The task id and search text are never set here.
     */
    public static AdjustDataDTO updateInstance(AdjustDataDTO adjustDataDTO) {
        if (adjustDataDTO == null) {
            adjustDataDTO = new AdjustDataDTO();
        }
        // Insertion order is kept so the matched ids come back in the order they were found; 16 is
        // only the initial capacity.
        if (adjustDataDTO.getSearchedCalPersonIdLinkedSet() == null) {
            adjustDataDTO.setSearchedCalPersonIdLinkedSet(new LinkedHashSet<>(16));
        }
        if (adjustDataDTO.getDynamicFieldIdAndAttrMap() == null) {
            adjustDataDTO.setDynamicFieldIdAndAttrMap(new LinkedHashMap<>(16));
            for (Map.Entry<String, Map<String, Object>> mapEntry : adjustDataDTO.getDynamicFieldIdAndAttrMap().entrySet()) {
                if (mapEntry.getValue() == null) {
                    mapEntry.setValue(new HashMap<>(16));
                }
            }
        }
        // Guava's create(16, 16) sizes the table for about 16 rows and 16 cells per row; it grows
        // beyond that as needed.
        if (adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable() == null) {
            adjustDataDTO.setCalPersonIdAndDetailInfoBasedTable(HashBasedTable.create(16, 16));
        }
        return adjustDataDTO;
    }


    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Returns the stored set itself, so changes made by the caller show up in this holder.
     */
    public LinkedHashSet<Object> getSearchedCalPersonIdLinkedSet() {
        return searchedCalPersonIdLinkedSet;
    }

    public void setSearchedCalPersonIdLinkedSet(LinkedHashSet<Object> searchedCalPersonIdLinkedSet) {
        this.searchedCalPersonIdLinkedSet = searchedCalPersonIdLinkedSet;
    }

    public LinkedHashMap<String, Map<String, Object>> getDynamicFieldIdAndAttrMap() {
        return dynamicFieldIdAndAttrMap;
    }

    public void setDynamicFieldIdAndAttrMap(LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap) {
        this.dynamicFieldIdAndAttrMap = dynamicFieldIdAndAttrMap;
    }

    /**
     * Rows are keyed by person id and columns by field key, so one row holds all of a person's
     * field values.
     */
    public HashBasedTable<Object, String, Object> getCalPersonIdAndDetailInfoBasedTable() {
        return calPersonIdAndDetailInfoBasedTable;
    }

    public void setCalPersonIdAndDetailInfoBasedTable(HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable) {
        this.calPersonIdAndDetailInfoBasedTable = calPersonIdAndDetailInfoBasedTable;
    }


}
