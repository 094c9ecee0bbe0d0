// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: one field of an entity level, read from metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final LocaleString displayName;
    private final String alias;
    private final boolean mustInput;
    private DynamicObjectType parent;
    private DynamicObjectType itemType;

    /** kind: text, integer, long, decimal, date, boolean, basedata, mulbasedata, flex or entry. */
    public DynamicProperty(String name, String kind, String refEntity, String displayName, String alias, boolean mustInput) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.alias = alias;
        this.mustInput = mustInput;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The metadata type word of this field (stand-in only). */
    public String getKind() {
        return kind;
    }

    /** The Java type of the values: DynamicObject for references, DynamicObjectCollection for entries. */
    public Class<?> getPropertyType() {
        switch (kind) {
            case "basedata": case "flex": return kd.bos.dataentity.entity.DynamicObject.class;
            case "entry": case "mulbasedata": return kd.bos.dataentity.entity.DynamicObjectCollection.class;
            case "integer": return Integer.class;
            case "long": return Long.class;
            case "decimal": return java.math.BigDecimal.class;
            case "date": return java.util.Date.class;
            case "boolean": return Boolean.class;
            default: return String.class;
        }
    }

    /** The entity a basedata, mulbasedata or flex field refers to (stand-in only). */
    public String getRefEntity() {
        return refEntity;
    }

    /** The level an entry property holds (stand-in only; null for fields). */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The default a new object or a fresh column gets: 0 for numbers and references, '' for text. */
    public Object getDefaultValue() {
        switch (kind) {
            case "text": case "mulbasedata": return "";
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return java.math.BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }
}
