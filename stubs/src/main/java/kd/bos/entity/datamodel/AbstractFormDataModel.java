// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel: the data model of an open form, built from its metadata.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> entryFieldTypes = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, JsonNode> defaults = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
    private int initLevel;
    private Consumer<PropertyChangedArgs> changeListener = e -> { };

    /** Header fields and entries from metadata/{entityId}.json; a field starts at its "default", else text "", boolean false, mulbasedata empty, others null. */
    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
        JsonNode meta = entityId == null ? null : EntityMetadataCache.getMetadataJson(entityId);
        if (meta != null) {
            readFields(meta.get("fields"), fieldTypes);
            meta.path("fields").fields().forEachRemaining(f -> {
                if (f.getValue().has("default")) {
                    defaults.put(f.getKey(), f.getValue().get("default"));
                }
            });
            JsonNode ens = meta.get("entries");
            if (ens != null) {
                ens.fields().forEachRemaining(en -> {
                    Map<String, String> types = new LinkedHashMap<>();
                    readFields(en.getValue().get("fields"), types);
                    entryFieldTypes.put(en.getKey(), types);
                });
            }
        }
        fieldTypes.forEach((k, t) -> values.put(k, defaults.containsKey(k) ? convert(t, defaults.get(k).isNumber()
                ? defaults.get(k).numberValue() : defaults.get(k).asText()) : "text".equals(t) ? "" : "boolean".equals(t) ? Boolean.FALSE : convert(t, null)));
    }

    private static void readFields(JsonNode fields, Map<String, String> into) {
        if (fields != null) {
            fields.fields().forEachRemaining(f -> into.put(f.getKey(),
                    f.getValue().isTextual() ? f.getValue().asText() : f.getValue().path("type").asText()));
        }
    }

    /** The host's hook: receives every propertyChanged outside beginInit/endInit. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** Header field keys and their current values, in metadata order. */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /** Metadata type of a header field ("text", "basedata:bd_material", ...), or null. */
    public String getFieldType(String name) {
        return fieldTypes.get(name);
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        Object v = convert(fieldTypes.get(name), value);
        Object old = values.put(name, v);
        if (initLevel == 0 && fieldTypes.containsKey(name) && !same(old, v)) {
            changeListener.accept(new PropertyChangedArgs(getDataEntityType().findProperty(name)));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return entries.computeIfAbsent(entryName, k -> new DynamicObjectCollection());
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel--;
    }

    /** Appends one entry row per value row (base data ids loaded); returns the new row indexes. */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        Map<String, String> types = entryFieldTypes.getOrDefault(entryName, Collections.emptyMap());
        int[] idx = new int[setter.getRows().size()];
        MainEntityType main = getDataEntityType();
        DynamicObjectType type = main.getAllEntities().getOrDefault(entryName, main);
        for (int r = 0; r < idx.length; r++) {
            Object[] vals = setter.getRows().get(r);
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < setter.getFields().size(); i++) {
                String f = setter.getFields().get(i);
                row.set(f, convert(types.get(f), i < vals.length ? vals[i] : null));
            }
            rows.add(row);
            idx[r] = rows.size() - 1;
        }
        return idx;
    }

    /** A value as a field of the given metadata type holds it. */
    public static Object convert(String type, Object value) {
        if (value == null || type == null) {
            // an untouched or cleared multi-select field holds an empty collection, as DynamicObject's does
            return value == null && type != null && type.startsWith("mulbasedata:") ? new DynamicObjectCollection() : value;
        }
        String blank = value instanceof String && ((String) value).trim().isEmpty() ? "" : null;
        if (type.startsWith("mulbasedata:")) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            DynamicObjectCollection c = new DynamicObjectCollection();
            for (Object o : items) {
                Object d = convert("basedata:" + type.substring(12), o);
                if (d != null) {
                    c.add((DynamicObject) d);
                }
            }
            return c;
        }
        if (type.startsWith("basedata:")) {
            if (value instanceof DynamicObject) {
                return value;
            }
            Object pk = value instanceof Number ? (Object) ((Number) value).longValue() : value.toString().trim();
            if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
                pk = Long.valueOf((String) pk);
            }
            if (Long.valueOf(0L).equals(pk) || "".equals(pk)) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(pk, type.substring(9));
        }
        switch (type) {
            case "text":
                return value.toString();
            case "integer":
                return blank != null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                return blank != null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "decimal":
                return blank != null ? null : new BigDecimal(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
            case "date":
                return blank != null ? null : value instanceof Date ? value : parseDate(value.toString().trim());
            default:
                return value;
        }
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
