// Stand-in for the collaboration engine (another app's service): runs a collaboration rule of one
// person for a target app. It hands the app's plug-in the data maps: the employee and the person
// the source API sent, converted ("hsas_employee": boid = the employee, empnumber; "hsas_personhr":
// boid = the person, name), the record the rule's field mapping made, and the flow type; then calls
// afterAssembleData and execute. It returns the rows the plug-in reports per entity, or shows why
// the run failed.
package stubs.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.sit.sitbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.sit.sitbp.common.vo.CollaRuleExecuteContext;

public final class CloudColla {
    private CloudColla() {
    }

    public static Map<String, List<Map<String, Object>>> run(String pluginClass, String flowType, long employeeId,
                                                             String entity, Map<String, Object> values)
            throws ReflectiveOperationException {
        DynamicObject employee = Store.get().loadById("hrpi_employee", employeeId);
        DynamicObject apiEmployee = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_employee"));
        apiEmployee.set("boid", employee.getLong("id"));
        apiEmployee.set("empnumber", employee.getString("empnumber"));
        DynamicObject apiPerson = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_personhr"));
        apiPerson.set("boid", employee.getLong("person.id"));
        apiPerson.set("name", employee.getString("person.name"));
        Map<String, List<Object>> api = new HashMap<>();
        api.put("hsas_employee", new ArrayList<>(Collections.singletonList(apiEmployee)));
        api.put("hsas_personhr", new ArrayList<>(Collections.singletonList(apiPerson)));
        CollaRuleExecuteContext context = new CollaRuleExecuteContext(api);
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        values.forEach(record::set);
        Map<String, Object> ruleResult = new HashMap<>();
        ruleResult.put(entity, new ArrayList<>(Collections.singletonList(record)));
        Map<String, Object> common = new HashMap<>();
        common.put("executeInfo", context);
        common.put("flowType", flowType);
        Map<String, List<DynamicObject>> saveData = new HashMap<>();
        AbstractCloudCollaExecutePlugin plugin = (AbstractCloudCollaExecutePlugin)
                Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        try {
            plugin.afterAssembleData(new HashMap<>(), ruleResult, saveData, common, new HashMap<>(), entity);
            plugin.execute(saveData.get(entity), new HashMap<>());
        } catch (KDException e) {
            Output.add("collaboration failed: " + e.getMessage());
        }
        return context.getResult();
    }
}
