// Stand-in for the platform class kd.bos.algo.Row: one row of a DataSet with typed getters by index and name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int i) {
        return (String) DataType.convertValue(DataType.StringType, values[i]);
    }

    public String getString(String field) {
        return (String) DataType.convertValue(DataType.StringType, get(field));
    }

    public Long getLong(int i) {
        return (Long) DataType.convertValue(DataType.LongType, values[i]);
    }

    public Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
    }

    public Date getDate(String field) {
        return (Date) DataType.convertValue(DataType.DateType, get(field));
    }

    public Double getDouble(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
    }
}
