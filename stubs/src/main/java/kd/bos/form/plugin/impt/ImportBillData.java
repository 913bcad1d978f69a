// Stand-in for the host platform: one record of an import file: its values by field (a basedata
// field as an object of the field it is matched by, an entry as an array of row objects) and the
// sheet rows it takes.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public class ImportBillData {
    private final MainEntityType type;
    private final JSONObject data;
    private final int startIndex;
    private int endIndex;

    public ImportBillData(MainEntityType type, JSONObject data, int startIndex) {
        this.type = type;
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = startIndex;
    }

    public MainEntityType getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
}
