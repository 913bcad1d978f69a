// Stand-in for the host platform: the base-data control service (which base data an
// organisation may use).
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    /** The filter on the entity's rows that the organisation may use. */
    QFilter getBaseDataFilter(String entity, long orgId);
}
