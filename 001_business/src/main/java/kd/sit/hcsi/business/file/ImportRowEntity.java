/*
 * Holds one import row: its start and end Excel row indexes, the raw JSON, the converted objects
 * keyed by entity name, and the file and social-insurance person objects that later steps attach.
 * The indexes and data are fixed at construction. The entity map and the two objects are filled
 * later through setters, and each getter returns null until its value is set.
 */
package kd.sit.hcsi.business.file;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 引入的一行数据：Excel行范围、原始数据、按实体转换后的对象及待保存的档案、社保人员
 */
public class ImportRowEntity {

    private final int rowIndex;

    private final int endRowIndex;

    private final JSONObject data;

    /**
     * key：实体编码，value：由原始数据转换的对象
     */
    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);

    private DynamicObject fileDy;

    private DynamicObject personDy;

    public ImportRowEntity(int startIndex, int endIndex, JSONObject data) {
        // The start index is the row index, which the import helper uses as the key for this row's
        // log messages.
        this.rowIndex = startIndex;
        this.endRowIndex = endIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public DynamicObject getEntityDyobj(String entityId) {
        return entityDyobjs.get(entityId);
    }

    public void setEntityDyobj(String entityId, DynamicObject entityDyobj) {
        entityDyobjs.put(entityId, entityDyobj);
    }

    public DynamicObject getFileDy() {
        return fileDy;
    }

    public void setFileDy(DynamicObject fileDy) {
        this.fileDy = fileDy;
    }

    public DynamicObject getPersonDy() {
        return personDy;
    }

    public void setPersonDy(DynamicObject personDy) {
        this.personDy = personDy;
    }
}
