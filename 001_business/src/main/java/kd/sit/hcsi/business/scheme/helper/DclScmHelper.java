/*
 * Static lookup of one scheme record by filter; the private constructor stops anyone creating an
 * instance.
 */
package kd.sit.hcsi.business.scheme.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>申报展示方案帮助类</p>
 */
public class DclScmHelper {

    private DclScmHelper() {
    }

    /**
     * 按条件查询第一个符合的方案
     *
     * @param entityNumber 方案实体编码，如 hcsi_dcldisplayscm
     * @param filter 过滤条件
     * @return 方案（含ID），不存在时为null
     */
    public static DynamicObject querySchemeByFilter(String entityNumber, QFilter filter) {
        // Loads only id, number and name, sorted by id ascending, so the record returned is the
        // matching one with the smallest id.
        DynamicObject[] schemeDys = new HRBaseServiceHelper(entityNumber)
                .query("id,number,name", new QFilter[]{filter}, "id asc");
        // A null or empty result means nothing matched the filter.
        if (schemeDys == null || schemeDys.length == 0) {
            return null;
        }
        return schemeDys[0];
    }
}
