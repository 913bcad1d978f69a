// Stand-in for the host platform: a number column of a list (zero shown or blank, summed or not).
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;
    private int summary;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
