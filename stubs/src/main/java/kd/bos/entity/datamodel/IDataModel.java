// Stand-in for the platform class kd.bos.entity.datamodel.IDataModel: a form's field values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    /** A base data field takes an id (loaded into its DynamicObject) or the object; fires propertyChanged on a change. */
    void setValue(String name, Object value);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryName);

    void deleteEntryData(String entryName);
}
