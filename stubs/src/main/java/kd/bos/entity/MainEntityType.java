// Stand-in for the platform class kd.bos.entity.MainEntityType: the main level of an entity with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String dbRouteKey = "mrp";

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The main level and every entry level, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** A property of any level by its own (undotted) name, the main level first; null if none. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null || name.indexOf('.') >= 0) {
            return null;
        }
        for (EntityType t : allEntities.values()) {
            DynamicProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String key) {
        this.dbRouteKey = key;
    }

    /** Registers an entry level under this entity (stand-in only). */
    public void registerEntry(EntryType entry, DynamicObjectType parent) {
        entry.setParent(parent);
        allEntities.put(entry.getName(), entry);
    }
}
