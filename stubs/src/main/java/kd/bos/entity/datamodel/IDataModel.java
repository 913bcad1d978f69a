// Stand-in for the host platform: the data of a page: one data entity of the page's entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    /** A header field, or an entry field of the entry's focused row. */
    Object getValue(String key);

    void setValue(String key, Object value);

    /** A field of the given row of the entry that holds it. */
    void setValue(String key, Object value, int rowIndex);

    /** The live rows of the entry. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    /** From here to endInit, values set fire no change events. */
    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** The fields changed since the data was loaded or marked unchanged, or "". */
    String getChangeDesc();

    <T> T getService(Class<T> type);
}
