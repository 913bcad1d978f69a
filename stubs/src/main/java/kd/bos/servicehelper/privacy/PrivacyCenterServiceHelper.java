// Stand-in for the host platform: the privacy centre. A rule (a record of bos_privacyrule with
// "field" and "scene") masks the field's text in that scene, all but its first and last
// characters; a field without a rule keeps its value.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import stubs.platform.Store;

public class PrivacyCenterServiceHelper {
    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene,
                                             DynamicObject dataEntity, Object value) {
        if (property == null || value == null || Store.get().load("bos_privacyrule", new QFilter[]{
                new QFilter("field", "=", property.getName()), new QFilter("scene", "=", scene)}, null).isEmpty()) {
            return value;
        }
        String text = String.valueOf(value);
        if (text.length() <= 2) {
            return text.isEmpty() ? text : "*" + text.substring(1);
        }
        StringBuilder masked = new StringBuilder().append(text.charAt(0));
        for (int i = 1; i < text.length() - 1; i++) {
            masked.append('*');
        }
        return masked.append(text.charAt(text.length() - 1)).toString();
    }
}
