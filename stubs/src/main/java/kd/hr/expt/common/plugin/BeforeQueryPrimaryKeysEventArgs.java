// Stand-in for the host platform: the filters that choose the records to export.
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BeforeQueryPrimaryKeysEventArgs extends AbstractEventArgs {
    private QFilter[] qFilters;

    public BeforeQueryPrimaryKeysEventArgs(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
