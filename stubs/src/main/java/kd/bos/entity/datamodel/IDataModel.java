// Stand-in for the host platform: the data of a page: one data entity of the page's entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void setValue(String key, Object value);

    /** The live rows of the entry. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);
}
