// Stand-in for the host platform: localized texts. One language here: the text given is the
// text shown; arguments fill its {0}, {1}... placeholders.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resId, String systemType, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    public static LocaleString getLocaleString(String text, String resId, String systemType) {
        return new LocaleString(text);
    }
}
