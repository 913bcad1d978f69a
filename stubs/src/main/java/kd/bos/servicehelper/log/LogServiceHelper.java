// Stand-in for the host platform: the operation log, kept as records of bos_applog.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import stubs.platform.Store;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_applog"));
        log.set("bizappid", info.getBizAppID());
        log.set("bizobjid", info.getBizObjID());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("userid", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        Store.get().save("bos_applog", new DynamicObject[]{log});
    }
}
