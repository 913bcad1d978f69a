// Stand-in for the host platform: the extensions registered for one extension point.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final List<T> replacements;

    HRPluginProxy(List<T> replacements) {
        this.replacements = replacements;
    }

    /** Calls each registered extension; with none registered, nothing is called. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : replacements) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
