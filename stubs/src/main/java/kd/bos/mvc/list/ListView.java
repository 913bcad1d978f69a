// Stand-in for the host platform: the list page the platform opens for a bill's list.
package kd.bos.mvc.list;

import java.util.Properties;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter parameter, IDataModel model, Properties registry) {
        super(parameter, model, registry);
    }
}
