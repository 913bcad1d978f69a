// Stand-in for the host platform: checks of import records before they are saved. A record with
// a value its field cannot take (a date that is none, a combo value not offered, a yes/no that is
// neither) is logged on its row and leaves the list. (The cache serves lookups of admin
// divisions, which no entity here has.)
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import stubs.platform.Values;

public class ImportHelper {
    public static void invalidBill(List<ImportBillData> bills, ImportLogger logger, Map<String, Object> cache) {
        bills.removeIf(bill -> !check(bill, bill.getType(), bill.getData(), logger));
    }

    private static boolean check(ImportBillData bill, DynamicObjectType type, JSONObject data, ImportLogger logger) {
        boolean valid = true;
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null || e.getValue() == null) {
                continue;
            }
            if (e.getValue() instanceof JSONArray && p.getItemType() != null) {
                for (Object row : (JSONArray) e.getValue()) {
                    valid &= check(bill, p.getItemType(), (JSONObject) row, logger);
                }
            } else if (!valid(p, String.valueOf(e.getValue()))) {
                String msg = ResManager.loadKDString("“{0}”的值“{1}”无效。", "ImportHelper_0", "bos-import",
                        e.getKey(), e.getValue());
                logger.getLogCache().computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>())
                        .add(new ImportLogger.ImportLog(bill.getStartIndex(), msg));
                valid = false;
            }
        }
        return valid;
    }

    private static boolean valid(DynamicProperty p, String text) {
        switch (p.getKind()) {
            case "date":
                try {
                    return Values.toDate(text) != null;
                } catch (RuntimeException ex) {
                    return false;
                }
            case "boolean":
                return text.matches("(?i)true|false|1|0");
            case "combo":
                for (ValueMapItem item : ((ComboProp) p).getComboItems()) {
                    if (item.getValue().equals(text)) {
                        return true;
                    }
                }
                return false;
            default:
                return true;
        }
    }
}
