// Replacement of the SIT base library (kd.sit.sitbp): the caption of a page's tab.
package kd.sit.sitbp.business.tab;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import stubs.platform.Output;

public class UpdateTabNameHelper {
    /** The tab reads "caption - suffix" (the caption: the page's, else its entity's name). */
    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            return;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        String caption = parameter.getCaption() != null ? parameter.getCaption()
                : view.getModel().getDataEntityType().getDisplayName().getLocaleValue();
        parameter.setCaption(caption + " - " + suffix);
        view.cacheFormShowParameter();
        Output.add("tab: " + parameter.getCaption());
    }
}
