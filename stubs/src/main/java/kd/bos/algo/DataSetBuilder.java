// Stand-in for the platform class kd.bos.algo.DataSetBuilder: collects rows (converted to the column types) into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Field[] fields = meta.getFields();
        if (values.length != fields.length) {
            throw new IllegalArgumentException("row has " + values.length + " values, meta has " + fields.length + " fields");
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = DataType.convertValue(fields[i].getDataType(), values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
