// Stand-in for the host platform: the fields of a type, in declaration order.
package kd.bos.dataentity.metadata.clr;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Fields keyed by name; re-adding a name replaces the field but keeps its first position.
 */
public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty>, Serializable {
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

    public IDataEntityProperty get(String name) {
        return props.get(name);
    }

    public boolean containsKey(String name) {
        return props.containsKey(name);
    }

    public void add(IDataEntityProperty prop) {
        props.put(prop.getName(), prop);
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return props.values().iterator();
    }
}
