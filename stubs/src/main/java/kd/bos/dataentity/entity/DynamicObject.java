// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a data object of an entity level (fields, loaded references, entries).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Values are kept by name. A reference field holds the loaded object under its name and the id under
 * {@code <name>_id}; an entry holds a {@link DynamicObjectCollection}. Names the type does not know
 * are accepted too (report rows, query results); a dotted name is followed through references.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private DynamicProperty prop(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private static boolean isRef(DynamicProperty p) {
        return p != null && ("basedata".equals(p.getKind()) || "flex".equals(p.getKind()));
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = prop(name);
        if (p != null) {
            if ("entry".equals(p.getKind()) || "mulbasedata".equals(p.getKind())) {
                DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType(), this);
                values.put(name, c);
                return c;
            }
            return isRef(p) ? null : p.getDefaultValue();
        }
        if (name.endsWith("_id") && isRef(prop(name.substring(0, name.length() - 3)))) {
            Object o = values.get(name.substring(0, name.length() - 3));
            return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : 0L;
        }
        // A name that is neither a stored value nor a property of the type falls back to a
        // case-insensitive key match, then a dotted path, then null; the platform's DynamicObject
        // throws instead for a plain name its type does not define.
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return values.get(k);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = prop(name);
        if (isRef(p)) {
            if (value instanceof DynamicObject || value == null) {
                values.put(name, value);
                values.put(name + "_id", value == null ? 0L : ((DynamicObject) value).getPkValue());
            } else {
                set(name + "_id", value);
            }
            return;
        }
        if (name.endsWith("_id") && isRef(prop(name.substring(0, name.length() - 3)))) {
            String ref = name.substring(0, name.length() - 3);
            Object cur = values.get(ref);
            if (cur instanceof DynamicObject && !String.valueOf(((DynamicObject) cur).getPkValue()).equals(String.valueOf(value))) {
                values.put(ref, null);
            }
        }
        // A name the type does not know is stored just as given here, whereas the platform's
        // DynamicObject rejects setting a property its type lacks with an exception.
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
