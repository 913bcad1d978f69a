// Replacement of the SIT base library (kd.sit.sitbp): checks that required fields are filled.
package kd.sit.sitbp.business.helper.mandatory;

import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MandatoryHelper {
    /** The quoted captions of the listed fields that are empty, joined by "、"; empty when all are filled. */
    public static StringJoiner checkMandatoryField(DynamicObject record, List<String> fieldKeys) {
        StringJoiner empty = new StringJoiner("、");
        for (String key : fieldKeys) {
            Object value = record.get(key);
            if (value == null || value instanceof String && ((String) value).trim().isEmpty()
                    || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                DynamicProperty p = record.getDataEntityType().getProperty(key);
                empty.add("“" + (p == null ? key : p.getDisplayName().getLocaleValue()) + "”");
            }
        }
        return empty;
    }
}
