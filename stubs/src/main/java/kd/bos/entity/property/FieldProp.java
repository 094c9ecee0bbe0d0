// Stand-in for the platform class kd.bos.entity.property.FieldProp: a plain (text, number, date, boolean) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp(String name, String kind, String refEntity, String displayName, String alias, boolean mustInput) {
        super(name, kind, refEntity, displayName, alias, mustInput);
    }
}
