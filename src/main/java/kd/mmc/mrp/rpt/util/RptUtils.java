package kd.mmc.mrp.rpt.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Report helpers shared by the rpt reports.
 */
public class RptUtils {

    private static final String FIELDKEY = "fieldkey";
    private static final String FIELDCAPTION = "fieldcaption";
    private static final String FIELDVALUE = "fieldvalue";

    private RptUtils() {
    }

    /**
     * Pivots rows that come one per sub-entry (fields {@code ...fieldkey}, {@code ...fieldcaption},
     * {@code ...fieldvalue}) into one row per entry: the fixed fields, named and typed as given,
     * then one BigDecimal column per distinct field key holding that sub-entry's value. Rows with
     * the same fixed values belong to one entry. Each dynamic key is put into columnMap with its
     * caption, in the order the keys are met.
     */
    public static DataSet getNewDataSet(String algoKey, DataSet dataSet, String[] fixFields, DataType[] fixTypes,
            Map<String, String> columnMap) {
        if (dataSet == null) {
            return null;
        }
        String[] names = dataSet.getRowMeta().getFieldNames();
        String keyField = findField(names, FIELDKEY);
        String captionField = findField(names, FIELDCAPTION);
        String valueField = findField(names, FIELDVALUE);

        // Keyed by the list of converted fixed values, in the order they are first met; list
        // equality groups the rows of one entry.
        Map<List<Object>, Map<String, Object>> entries = new LinkedHashMap<>();
        for (Row row : dataSet) {
            List<Object> fixValues = new ArrayList<>(fixFields.length);
            for (int i = 0; i < fixFields.length; i++) {
                fixValues.add(DataType.convertValue(fixTypes[i], row.get(fixFields[i])));
            }
            // The entry is created before the key check, so an entry with no dynamic key still
            // gives an output row whose dynamic columns are null.
            Map<String, Object> dynValues = entries.computeIfAbsent(fixValues, k -> new LinkedHashMap<>());
            Object key = keyField == null ? null : row.get(keyField);
            if (key == null || key.toString().trim().isEmpty()) {
                continue;
            }
            String fieldKey = key.toString().trim();
            Object caption = captionField == null ? null : row.get(captionField);
            // The first caption met wins; keys the caller already put in columnMap also become
            // columns.
            columnMap.putIfAbsent(fieldKey, caption == null ? fieldKey : caption.toString());
            // A repeated key within one entry overwrites the earlier value.
            dynValues.put(fieldKey, valueField == null ? null : row.get(valueField));
        }
        // The input is closed here; callers must not read it afterwards.
        dataSet.close();

        Field[] fields = new Field[fixFields.length + columnMap.size()];
        for (int i = 0; i < fixFields.length; i++) {
            fields[i] = new Field(fixFields[i], fixTypes[i]);
        }
        List<String> dynKeys = new ArrayList<>(columnMap.keySet());
        for (int i = 0; i < dynKeys.size(); i++) {
            fields[fixFields.length + i] = new Field(dynKeys.get(i), DataType.BigDecimalType);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Map.Entry<List<Object>, Map<String, Object>> entry : entries.entrySet()) {
            Object[] values = new Object[fields.length];
            // Fills only the leading fixed slots. For fixed [billno] and keys q1, q2, rows
            // (B1,q1,5), (B1,q2,7), (B2,q1,3) give B1|5|7 and B2|3|null.
            entry.getKey().toArray(values);
            for (int i = 0; i < dynKeys.size(); i++) {
                values[fixFields.length + i] = DataType.convertValue(DataType.BigDecimalType,
                        entry.getValue().get(dynKeys.get(i)));
            }
            builder.append(values);
        }
        return builder.build();
    }

    /** The field named {@code suffix} itself or ending with {@code .suffix}. */
    private static String findField(String[] names, String suffix) {
        for (String name : names) {
            // The first matching name wins when several fields end with the same suffix.
            if (name.equals(suffix) || name.endsWith("." + suffix)) {
                return name;
            }
        }
        return null;
    }
}
