package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * The push start form (hcsi_pushstart): OK returns the withholding type and month ("yyyy-MM") to
 * the detail list, which then pushes.
 */
public class PushStartEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject event) {
        Map<String, String> returnData = new HashMap<>(2);
        returnData.put("withholdtype", (String) this.getModel().getValue("withholdtype"));
        returnData.put("withholddate", SITDateTimeUtils.format(this.getModel().getDataEntity().getDate("withholddate"), "yyyy-MM"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
