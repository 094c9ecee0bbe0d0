// Stand-in for the platform class kd.bos.entity.EntityType: an entity level read from metadata JSON.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
