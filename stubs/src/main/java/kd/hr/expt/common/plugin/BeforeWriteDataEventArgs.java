// Stand-in for the host platform: one batch of export rows about to be written. Each row maps a
// column index to its cell {"key", "val", "style", "isNumber"}; rowDataPkIds maps each row index to
// {entity: pk}.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class BeforeWriteDataEventArgs extends AbstractEventArgs {
    private final List<Map<Integer, Map<String, Object>>> tplDataRows;
    private final Map<Integer, Map<String, Object>> rowDataPkIds;
    private final SheetStyle sheetStyle;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows,
                                    Map<Integer, Map<String, Object>> rowDataPkIds, SheetStyle sheetStyle) {
        this.tplDataRows = tplDataRows;
        this.rowDataPkIds = rowDataPkIds;
        this.sheetStyle = sheetStyle;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }

    public SheetStyle getSheetStyle() {
        return sheetStyle;
    }
}
