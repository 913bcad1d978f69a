// Replacement of the SIT base library (kd.sit.sitbp) and of the other apps' services it calls:
// answers the app/service/method triples this module uses, on the stored records of those apps;
// any other call fails.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import stubs.platform.Store;

public class SITMServiceUtils {
    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        String call = appId + "." + serviceName + "." + methodName;
        switch (call) {
            case "hrpi.IHRPIPersonService.listBatchPropPersonAttachs":
                return listBatchPropPersonAttachs((List<Long>) params[0], (String) params[1], (QFilter) params[2],
                        (String) params[3]);
            case "hrpi.IHRPIPersonSyncService.listInfo":
                return listInfo((String) params[0], (Long) params[1], (Long) params[2], (Long) params[3]);
            case "hrcs.IHRCSService.queryPromptForString":
                return queryPromptForString((String) params[0], (String) params[1]);
            default:
                throw new KDBizException("service not available: " + call);
        }
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] params) {
        String call = appId + "." + serviceName + "." + methodName;
        if ("sitbs.ISITBSService.getPageCfgMapByTaxRegionId".equals(call)) {
            return getPageCfgMapByTaxRegionId((Map<?, ?>) params[0]);
        }
        throw new KDBizException("service not available: " + call);
    }

    /** The selected fields of the person attachment rows (e.g. hrpi_percre) of the persons. */
    private static List<Map<String, Object>> listBatchPropPersonAttachs(List<Long> personIds, String select,
                                                                      QFilter filter, String attachEntity) {
        QFilter[] filters = {new QFilter("person", "in", personIds), filter};
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : Store.get().queryFlat(attachEntity, select, filters, null)) {
            rows.add(new LinkedHashMap<>(row.getValues()));
        }
        return rows;
    }

    /**
     * The records of an hrpi entity by id, by boid, or by the record they belong to (its
     * employee, else its person); a basedata field f is given as "f_id".
     */
    private static List<Map<String, Object>> listInfo(String entity, Long id, Long boId, Long relationId) {
        QFilter filter;
        if (id != null) {
            filter = new QFilter("id", "=", id);
        } else if (boId != null) {
            filter = new QFilter("boid", "=", boId);
        } else {
            filter = new QFilter(relationField(entity), "=", relationId);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : Store.get().load(entity, new QFilter[]{filter}, "id")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObject) {
                    row.put(e.getKey() + "_id", ((DynamicObject) e.getValue()).getPkValue());
                } else if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    row.put(e.getKey(), e.getValue());
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static String relationField(String entity) {
        String person = null;
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p instanceof BasedataProp && "hrpi_employee".equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
            if (p instanceof BasedataProp && "hrpi_person".equals(((BasedataProp) p).getBaseEntityId())) {
                person = p.getName();
            }
        }
        if (person == null) {
            throw new KDBizException(entity + " belongs to no employee or person");
        }
        return person;
    }

    /** The prompts configured for a field of an entity (hrcs_prompt records). */
    private static List<String> queryPromptForString(String entity, String fieldKey) {
        QFilter filter = new QFilter("entitynumber", "=", entity).and("fieldkey", "=", fieldKey);
        List<String> prompts = new ArrayList<>();
        for (DynamicObject prompt : Store.get().load("hrcs_prompt", new QFilter[]{filter}, "id")) {
            prompts.add(prompt.getString("content"));
        }
        return prompts;
    }

    /** The multi-view page scheme (sitbs_pagecfg) of a tax region and business type. */
    private static Map<String, Object> getPageCfgMapByTaxRegionId(Map<?, ?> params) {
        QFilter filter = new QFilter("taxregion", "=", params.get("taxregionid"));
        if (params.get("businesstype") != null) {
            filter.and("businesstype", "=", params.get("businesstype"));
        }
        List<DynamicObject> found = Store.get().load("sitbs_pagecfg", new QFilter[]{filter}, "id");
        Map<String, Object> result = new HashMap<>(4);
        if (found.isEmpty()) {
            result.put("resultMsg", ResManager.loadKDString("该管理区域没有多视图方案。", "SITMServiceUtils_0",
                    "sit-sitbp-common"));
        } else {
            result.put("cfgid", found.get(0).getLong("id"));
            result.put("formid", found.get(0).getString("formid"));
        }
        return result;
    }
}
