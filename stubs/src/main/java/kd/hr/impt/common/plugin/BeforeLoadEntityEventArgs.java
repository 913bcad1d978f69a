// Stand-in for the host platform: the records the imported rows match are about to be loaded; the
// filters are ANDed in.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BeforeLoadEntityEventArgs extends AbstractEventArgs {
    private final List<QFilter> commonFilters = new ArrayList<>();

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }
}
