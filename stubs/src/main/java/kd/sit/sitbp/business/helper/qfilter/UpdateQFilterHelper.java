// Replacement of the SIT base library (kd.sit.sitbp): list header filters on time-versioned base
// data. The user picks main records, while the list field points at versions: a filter on the
// id field is rewritten to the ids of the picked records and of all their versions.
package kd.sit.sitbp.business.helper.qfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.platform.Store;

public class UpdateQFilterHelper {
    public static void updateQFilter(List<QFilter> qFilters, String idField, String nameField, String baseDataEntity) {
        for (int i = 0; i < qFilters.size(); i++) {
            QFilter filter = qFilters.get(i);
            if (filter == null || !idField.equals(filter.getProperty())
                    || !"in".equals(filter.getCP()) && !"=".equals(filter.getCP())) {
                continue;
            }
            Object value = filter.getValue();
            Collection<?> picked = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            QFilter ofPicked = new QFilter("id", "in", picked).or("boid", "in", picked);
            List<Long> ids = new ArrayList<>();
            for (DynamicObject record : Store.get().load(baseDataEntity, new QFilter[]{ofPicked}, "id")) {
                ids.add(record.getLong("id"));
            }
            qFilters.set(i, new QFilter(idField, "in", ids));
        }
    }
}
