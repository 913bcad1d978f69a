// Stand-in for the host platform's extension SDK: the header rows of the insurance base import
// template (0: numbers, 1: names), to which the extensions may add columns (none here does).
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SinSurFileBaseImportAddExcelColumnEvent implements Serializable {
    private final List<List<Map<String, Object>>> headerDataList;

    public SinSurFileBaseImportAddExcelColumnEvent(List<List<Map<String, Object>>> headerDataList) {
        this.headerDataList = headerDataList;
    }
}
