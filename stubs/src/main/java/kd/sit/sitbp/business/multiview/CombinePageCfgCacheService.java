// Replacement of the SIT base library (kd.sit.sitbp): multi-view page configurations, read from
// the stored sitbs_pagecfg records (field pagejson holds the page layout as JSON).
package kd.sit.sitbp.business.multiview;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.platform.Store;

public class CombinePageCfgCacheService {
    private static final CombinePageCfgCacheService INSTANCE = new CombinePageCfgCacheService();

    public static CombinePageCfgCacheService getInstance() {
        return INSTANCE;
    }

    /** The configuration: "PageJson" and "formid"; empty when there is none. */
    public Map<String, Object> getCfg(Long cfgId) {
        Map<String, Object> cfg = new HashMap<>(4);
        DynamicObject record = cfgId == null ? null : Store.get().loadById("sitbs_pagecfg", cfgId);
        if (record != null) {
            cfg.put("PageJson", record.getString("pagejson"));
            cfg.put("formid", record.getString("formid"));
        }
        return cfg;
    }
}
