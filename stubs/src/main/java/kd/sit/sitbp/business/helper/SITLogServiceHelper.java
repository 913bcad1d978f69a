// Replacement of the SIT base library (kd.sit.sitbp): business operation logs, stored as records
// of the platform's log entity bos_applog.
package kd.sit.sitbp.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import stubs.platform.Store;

public class SITLogServiceHelper {
    public static void addLog(String appNumber, String entityNumber, String operateName, String operateDesc) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_applog"));
        log.set("bizappid", appNumber);
        log.set("bizobjid", entityNumber);
        log.set("opname", operateName);
        log.set("opdescription", operateDesc);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        Store.get().save("bos_applog", new DynamicObject[]{log});
    }

    /** A log of the page's entity, in the entity's app. */
    public static void addLog(IFormView view, String operateName, String operateDesc) {
        addLog(view.getModel().getDataEntityType().getAppId(), view.getEntityId(), operateName, operateDesc);
    }
}
