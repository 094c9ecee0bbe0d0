// Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity level.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    /** The entity level (main entity or entry) that holds this property. */
    DynamicObjectType getParent();

    LocaleString getDisplayName();

    /** The storage column. */
    String getAlias();
}
