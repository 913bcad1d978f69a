// Stand-in for the host platform: the dialog that changes some fields (@fields) of several stored
// records at once. The records' ids come in the custom parameter "ids" (a JSON array), each field's
// default in the custom parameter of its name. The confirm button (@confirm = KEY OPKEY) runs the
// operation on the stored records with the values entered; on success the dialog closes and the
// parent reloads.
package stubs.platform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BatchChangeDialog extends AbstractFormPlugin {
    private String[] fields() {
        return ((FormView) getView()).getRegistry().getProperty("@fields", "").split("\\s*,\\s*");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (String field : fields()) {
            Object value = getView().getFormShowParameter().getCustomParam(field);
            if (value != null) {
                getModel().setValue(field, value);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        String[] confirm = ((FormView) getView()).getRegistry().getProperty("@confirm", "").split("\\s+");
        if (!confirm[0].equals(e.getItemKey())) {
            return;
        }
        List<Object> ids = new ArrayList<>(JSON.parseArray((String) getView().getFormShowParameter().getCustomParam("ids")));
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = Store.get().loadById(getView().getEntityId(), Values.toLong(id));
            for (String field : fields()) {
                record.set(field, getModel().getValue(field));
            }
            records.add(record);
        }
        OperationResult result = Operations.run(getView().getEntityId(), confirm[1], records.toArray(new DynamicObject[0]), null);
        Operations.describe(confirm[1], result).forEach(Output::add);
        if (result.isSuccess()) {
            FormView parent = (FormView) getView().getParentView();
            getView().close();
            if (parent != null) {
                parent.invokeOperation("refresh");
            }
        }
    }
}
