// Stand-in for the host platform: a registry file, merged from every file of that name on the
// classpath (operations.properties, netctrl.properties, extensions.properties).
package stubs.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

public final class Registry {
    private Registry() {
    }

    public static Properties load(String name) {
        Properties registry = new Properties();
        try {
            Enumeration<URL> files = Registry.class.getClassLoader().getResources(name);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    registry.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return registry;
    }
}
