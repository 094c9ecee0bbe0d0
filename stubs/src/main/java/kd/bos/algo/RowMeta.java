// Stand-in for the platform class kd.bos.algo.RowMeta: the columns of a DataSet, looked up by name ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("field not found: " + name + " in " + String.join(",", getFieldNames()));
        }
        return i;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i++) {
            map.put(fields[i].getName(), row.get(i));
        }
        return map;
    }

    /** Index of the field, or -1. */
    int indexOf(String name) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }
}
