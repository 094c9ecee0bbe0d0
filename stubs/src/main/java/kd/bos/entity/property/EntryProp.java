// Stand-in for the platform class kd.bos.entity.property.EntryProp: the property of a level that holds an entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", null, itemType.getDisplayName().getLocaleValue(), null, false);
        setItemType(itemType);
    }
}
