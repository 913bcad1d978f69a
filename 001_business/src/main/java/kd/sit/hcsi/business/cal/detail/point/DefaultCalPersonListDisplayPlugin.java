/*
 * Implements the calculation-person list display extension point with an empty handler, so the
 * event passes through unchanged.
 */
package kd.sit.hcsi.business.cal.detail.point;

import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListDisplayPlugin;

/**
 * 社保明细列表显示扩展点的默认实现：不提供险种信息，由调用方按险种id查询
 */
public class DefaultCalPersonListDisplayPlugin implements ICalPersonListDisplayPlugin {

    @Override
    public void onGetInsuredStandardList(OnGetInsuredStandardListEvent evt) {
    }
}
