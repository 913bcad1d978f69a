// Stand-in for the host platform: the style of one list cell (row within the page, field, colour).
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private String foreColor;
    private int row;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setRow(int row) {
        this.row = row;
    }

    @Override
    public String toString() {
        return "row " + row + " " + fieldKey + " " + foreColor;
    }
}
