// Stand-in for the host platform: the cell styles of the sheet an HR export writes.
package kd.hr.expt.common.plugin;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

public class SheetStyle {
    private final Workbook workbook;

    public SheetStyle(Workbook workbook) {
        this.workbook = workbook;
    }

    /** A new style like the base one with the data format given (e.g. "0.00"). */
    public CellStyle buildNewStyle4Format(CellStyle base, boolean cloneBase, String dataFormat) {
        CellStyle style = workbook.createCellStyle();
        if (cloneBase) {
            style.cloneStyleFrom(base);
        }
        style.setDataFormat(workbook.createDataFormat().getFormat(dataFormat));
        return style;
    }
}
