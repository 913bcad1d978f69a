// Stand-in for the host platform: a page's data model over one data entity held in memory. Values
// set outside beginInit/endInit mark the data changed and fire the change listener at once (also
// from within a listener); each entry keeps its focused and selected rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.service.ServiceFactory;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Set<String> changed = new LinkedHashSet<>();
    private final Map<String, IClientViewProxy.EntryState> entryStates = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener;

    protected AbstractFormDataModel(String entity) {
        this.entityType = EntityMetadataCache.getDataEntityType(entity);
        this.dataEntity = new DynamicObject(entityType);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    /** Shows another record (a loaded one, or a new one); the data is unchanged then. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        setDataChanged(false);
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** The entry a field belongs to, or null for a header field; undeclared fields of a row go to the first entry. */
    private String getEntryKey(String key, int rowIndex) {
        if (entityType.getProperty(key) != null) {
            return null;
        }
        String first = null;
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof EntryProp) {
                first = first == null ? p.getName() : first;
                if (((EntryProp) p).getItemType().getProperty(key) != null) {
                    return p.getName();
                }
            }
        }
        return rowIndex >= 0 ? first : null;
    }

    public IClientViewProxy.EntryState getEntryState(String entryKey) {
        return entryStates.computeIfAbsent(entryKey, k -> new IClientViewProxy.EntryState());
    }

    @Override
    public Object getValue(String key) {
        String entry = getEntryKey(key, -1);
        return entry == null ? dataEntity.get(key) : getEntryRowEntity(entry, getEntryState(entry).getFocusRow()).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = getEntryKey(key, -1);
        setValue(key, value, entry == null ? -1 : getEntryState(entry).getFocusRow());
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = getEntryKey(key, rowIndex);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, rowIndex);
        DynamicProperty prop = target.getDataEntityType().getProperty(key);
        Object old = target.get(key);
        target.set(key, convert(prop, value, target));
        if (initDepth == 0) {
            dataChanged = true;
            changed.add(prop == null ? key : prop.getDisplayName().getLocaleValue());
            if (changeListener != null) {
                IDataEntityProperty changedProp = prop == null ? DynamicProperty.of(key, "text") : prop;
                ChangeData change = new ChangeData(entry == null ? -1 : rowIndex, old, target.get(key));
                changeListener.accept(new PropertyChangedArgs(changedProp, new ChangeData[]{change}));
            }
        }
    }

    /** Ids (a collection, an array or "1,2") become the rows of a multi-select field; other objects of undeclared fields are text. */
    private static Object convert(DynamicProperty prop, Object value, DynamicObject owner) {
        if (prop instanceof MulBasedataProp && value != null && !(value instanceof DynamicObjectCollection)) {
            Collection<?> ids = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : Arrays.asList(value.toString().split(","));
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), owner);
            for (Object id : ids) {
                if (!id.toString().trim().isEmpty()) {
                    rows.addNew().set("fbasedataid", id instanceof DynamicObject ? id : id.toString().trim());
                }
            }
            return rows;
        }
        boolean plain = value == null || value instanceof DynamicObject || value instanceof Number || value instanceof String
                || value instanceof Date || value instanceof Boolean || value instanceof DynamicObjectCollection;
        return prop == null && !plain ? String.valueOf(value) : value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException(entryKey + " has no row " + rowIndex);
        }
        return rows.get(rowIndex);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        getEntryState(entryKey).setFocusRow(0);
        getEntryState(entryKey).setSelectedRows(null);
    }

    /** Adds a row at the end and focuses it; returns its index. */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        getEntryState(entryKey).setFocusRow(rows.size() - 1);
        return rows.size() - 1;
    }

    /** Adds a row for each row of the setter, its values set without change events; returns their indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getRows().size()];
        beginInit();
        try {
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = createNewEntryRow(entryKey);
                for (Map.Entry<String, Object> e : setter.getRows().get(i).entrySet()) {
                    setValue(e.getKey(), e.getValue(), indexes[i]);
                }
            }
        } finally {
            endInit();
        }
        return indexes;
    }

    /** Deletes the rows and numbers the rest again. */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> kept = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            boolean deleted = false;
            for (int r : rowIndexes) {
                deleted |= r == i;
            }
            if (!deleted) {
                kept.add(rows.get(i));
            }
        }
        rows.clear();
        rows.addAll(kept);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        getEntryState(entryKey).setSelectedRows(null);
        getEntryState(entryKey).setFocusRow(Math.max(0, Math.min(getEntryState(entryKey).getFocusRow(), rows.size() - 1)));
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            changed.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changed);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
