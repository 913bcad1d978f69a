// Stand-in for the host platform: extension points of the HR base library. Extensions replacing
// an extension point ("interface#method") are listed in extensions.properties on the classpath
// (point = classes, comma separated); none is shipped, so callers keep their default behaviour.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import stubs.platform.Registry;

public class HRPlugInProxyFactory {
    private static Properties registry;

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = Registry.load("extensions.properties");
        }
        return registry;
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        List<T> replacements = new ArrayList<>();
        for (String name : registry().getProperty(extPoint, "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    replacements.add(type.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("extension " + name + " of " + extPoint, e);
                }
            }
        }
        return new HRPluginProxy<>(replacements);
    }
}
