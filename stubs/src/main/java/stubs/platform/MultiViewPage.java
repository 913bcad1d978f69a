// Stand-in for the SIT base library's multi-view page (kd.sit.sitbp): the page of a person's
// record opened from its configuration (custom parameter "cfgid", sitbs_pagecfg). It opens the
// pages of the configuration's "toppage" entries in order, each with the page's custom
// parameters; a page of a record named in "relateFileIds" shows that record.
package stubs.platform;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;

public class MultiViewPage extends AbstractFormPlugin {
    @Override
    @SuppressWarnings("unchecked")
    public void afterBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> cfg = CombinePageCfgCacheService.getInstance().getCfg(Values.toLong(params.get("cfgid")));
        Map<String, Object> related = (Map<String, Object>) params.get("relateFileIds");
        for (Object page : JSON.parseObject((String) cfg.get("PageJson")).getJSONArray("toppage")) {
            String formId = ((Map<String, Object>) page).get("formid").toString();
            String kind = Forms.registry(formId).getProperty("@kind", "form");
            FormShowParameter parameter;
            if ("form".equals(kind)) {
                parameter = new FormShowParameter();
            } else if (related != null && related.get(formId) != null) {
                BaseShowParameter base = new BaseShowParameter();
                base.setPkId(Values.toLong(related.get(formId)));
                base.setStatus(OperationStatus.VIEW);
                parameter = base;
            } else {
                continue;
            }
            parameter.setFormId(formId);
            parameter.setCustomParams(params);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }
}
