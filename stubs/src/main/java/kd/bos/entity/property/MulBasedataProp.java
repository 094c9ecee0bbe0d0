// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: a multi-select base data field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String kind, String refEntity, String displayName, String alias, boolean mustInput) {
        super(name, kind, refEntity, displayName, alias, mustInput);
    }
}
