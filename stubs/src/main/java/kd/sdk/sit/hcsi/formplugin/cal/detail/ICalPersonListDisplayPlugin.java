// Stand-in for the host platform's extension SDK: extension point of the calculation person list's
// item columns.
package kd.sdk.sit.hcsi.formplugin.cal.detail;

import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;

public interface ICalPersonListDisplayPlugin {
    default void onGetInsuredStandardList(OnGetInsuredStandardListEvent event) {
    }
}
