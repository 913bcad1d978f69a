// Stand-in for the host platform: a field a list queries (and sums when summary is 1).
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private int summary;

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
