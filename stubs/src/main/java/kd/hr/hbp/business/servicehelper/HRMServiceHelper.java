// Replacement of another app's service (salary, swc/hsbs): the salary parameters, kept as records
// of hsbs_salaryparam (one record a parameter set, one field a parameter). Other services throw.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import stubs.platform.Store;

public class HRMServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        if ("swc".equals(cloud) && "hsbs".equals(app) && "IHSBSSalaryParameterService".equals(service)
                && "getSalaryParam".equals(method)) {
            return getSalaryParam(params[0]);
        }
        throw new KDBizException("no service " + cloud + "/" + app + "/" + service + "." + method);
    }

    /** The parameters of the set, by name; null when the set is not stored. */
    private static Map<String, Object> getSalaryParam(Object paramSetId) {
        DynamicObject paramSet = Store.get().loadById("hsbs_salaryparam", paramSetId);
        if (paramSet == null) {
            return null;
        }
        Map<String, Object> values = HRDynamicObjectUtils.convertDynamicObjectToMap(paramSet);
        values.remove("id");
        return values;
    }
}
