// Stand-in for the host platform: a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn extends IListColumnConfig {
    void setCaption(LocaleString caption);

    void setFixed(boolean fixed);

    void setSeq(int seq);

    void setOrder(String order);
}
