// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a field referring to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String displayProp;

    public BasedataProp(String name, String kind, String refEntity, String displayName, String alias, boolean mustInput,
                        String displayProp) {
        super(name, kind, refEntity, displayName, alias, mustInput);
        this.displayProp = displayProp == null ? "name" : displayProp;
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The referenced entity's field shown for the value ("name" unless the metadata says "displayProp"). */
    public String getDisplayProp() {
        return displayProp;
    }
}
