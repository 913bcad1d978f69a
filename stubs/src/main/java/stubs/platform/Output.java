// Stand-in for the host platform: what the user would see (messages, notifications, forms
// opened, downloads, MQ messages, progress), kept in order until the start prints it.
package stubs.platform;

import java.util.ArrayList;
import java.util.List;

public final class Output {
    private static final List<String> LINES = new ArrayList<>();

    private Output() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    /** The lines shown since the last call. */
    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }
}
