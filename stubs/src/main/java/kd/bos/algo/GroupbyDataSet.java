// Stand-in for the platform class kd.bos.algo.GroupbyDataSet: groups rows by key fields for aggregates or a reduce function.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.expr.Expr;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>(); // kind, field, alias

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias);
    }

    private GroupbyDataSet add(String kind, String field, String alias) {
        source.getRowMeta().getFieldIndex(field);
        aggregates.add(new String[]{kind, field, alias});
        return this;
    }

    /** One row per group: the key fields, then each aggregate (nulls are skipped; a group of nulls gives null). */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] cols = source.indexes(keys);
        Field[] fields = new Field[keys.length + aggregates.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = meta.getField(cols[i]);
        }
        int[] aggCols = new int[aggregates.size()];
        for (int i = 0; i < aggCols.length; i++) {
            String[] a = aggregates.get(i);
            aggCols[i] = meta.getFieldIndex(a[1]);
            DataType t = meta.getField(aggCols[i]).getDataType();
            boolean numeric = t == DataType.IntegerType || t == DataType.LongType || t == DataType.BigDecimalType;
            fields[keys.length + i] = new Field(a[2], a[0].equals("sum") && !numeric ? DataType.BigDecimalType : t);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : source.groups(cols).values()) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < cols.length; i++) {
                o[i] = group.get(0)[cols[i]];
            }
            for (int i = 0; i < aggCols.length; i++) {
                DataType t = fields[keys.length + i].getDataType();
                String kind = aggregates.get(i)[0];
                Object acc = null;
                for (Object[] r : group) {
                    Object v = r[aggCols[i]];
                    if (v == null) {
                        continue;
                    }
                    if (kind.equals("sum")) {
                        acc = add(t, acc, v);
                    } else if (acc == null || Expr.compare(v, acc) > 0) {
                        acc = v;
                    }
                }
                o[keys.length + i] = t == DataType.IntegerType && acc instanceof Long ? (Object) Math.toIntExact((Long) acc) : acc;
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Runs the function once per group, groups in order of first appearance. */
    public DataSet reduceGroup(ReduceGroupFunction fn) {
        Map<List<Object>, List<Object[]>> groups = source.groups(source.indexes(keys));
        return DataSet.reduce(fn, groups.values(), source.getRowMeta());
    }

    private static Object add(DataType t, Object acc, Object v) {
        if (t == DataType.LongType || t == DataType.IntegerType) {
            long s = (acc == null ? 0L : (Long) acc) + ((Number) DataType.convertValue(DataType.LongType, v)).longValue();
            return s;
        }
        BigDecimal d = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
        return acc == null ? d : ((BigDecimal) acc).add(d);
    }
}
