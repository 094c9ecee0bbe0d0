// Stand-in for the platform class kd.bos.algo.DataSet: an in-memory row set; every transformation reads all rows and returns a new set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.expr.Expr;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    // ---- one cursor shared by hasNext/next and iterator ----

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        // nothing is held outside memory
    }

    // ---- transformations ----

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public DataSet top(int n) {
        return new DataSet(meta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        Ctx ctx = new Ctx(meta, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            ctx.row = r;
            if (Expr.test(e.eval(ctx))) {
                out.add(r);
                ctx.prevOut = r;
            }
            ctx.prevIn = r;
        }
        return new DataSet(meta, out);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public DataSet select(String selectList) {
        return project(items(meta, selectList));
    }

    public DataSet select(String[] items) {
        List<Expr.Item> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(items(meta, item));
        }
        return project(list);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<Expr.Item> list = allFields(null, null);
        for (int i = 0; i < exprs.length; i++) {
            list.add(new Expr.Item(aliases[i], Expr.parse(exprs[i])));
        }
        return project(list);
    }

    public DataSet addNullField(String... names) {
        List<Expr.Item> list = allFields(null, null);
        for (String name : names) {
            list.add(new Expr.Item(name, Expr.parse("null")));
        }
        return project(list);
    }

    public DataSet updateField(String field, String expr) {
        meta.getFieldIndex(field);
        return project(allFields(field, Expr.parse(expr)));
    }

    /** Rows of both sets, column by column in this set's order. */
    public DataSet union(DataSet other) {
        Field[] a = meta.getFields();
        Field[] b = other.meta.getFields();
        if (a.length != b.length) {
            throw new IllegalArgumentException("union of " + a.length + " and " + b.length + " fields");
        }
        Field[] f = a.clone();
        for (int i = 0; i < f.length; i++) {
            if (a[i].getDataType() != b[i].getDataType() && allNull(i)) {
                f[i] = new Field(a[i].getName(), b[i].getDataType());
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        for (Object[] r : other.rows) {
            Object[] c = r.clone();
            for (int i = 0; i < c.length; i++) {
                c[i] = widen(f[i].getDataType(), c[i]);
            }
            out.add(c);
        }
        return new DataSet(new RowMeta(f), out);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    /** Runs the function once over all rows. */
    public DataSet reduceGroup(ReduceGroupFunction fn) {
        return reduce(fn, List.of(rows));
    }

    /** Items "field", "field asc" or "field desc" (also comma-separated); nulls sort first. */
    public DataSet orderBy(String[] items) {
        List<Expr.Item> order = new ArrayList<>();
        for (String item : items) {
            order.addAll(items(meta, item));
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        Comparator<Object[]> cmp = (x, y) -> 0;
        for (Expr.Item it : order) {
            boolean desc = "desc".equalsIgnoreCase(it.name);
            Ctx ctx = new Ctx(meta, meta);
            Comparator<Object[]> c = Comparator.comparing(r -> {
                ctx.row = r;
                return it.expr.eval(ctx);
            }, Expr::compare);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        sorted.sort(cmp);
        return new DataSet(meta, sorted);
    }

    // ---- helpers shared with JoinDataSet / GroupbyDataSet ----

    /** Select items of a comma list; an item that is exactly a field name reads that field, whatever its characters. */
    static List<Expr.Item> items(RowMeta meta, String text) {
        List<Expr.Item> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                String part = text.substring(start, i);
                int f = meta.indexOf(part.trim());
                out.addAll(f >= 0 ? List.of(new Expr.Item(meta.getField(f).getName(), Expr.field(part.trim())))
                        : Expr.parseSelectList(part));
                start = i + 1;
            }
        }
        return out;
    }

    List<Object[]> rows() {
        return rows;
    }

    private boolean allNull(int col) {
        for (Object[] r : rows) {
            if (r[col] != null) {
                return false;
            }
        }
        return true;
    }

    private List<Expr.Item> allFields(String replace, Expr with) {
        List<Expr.Item> list = new ArrayList<>();
        for (Field f : meta.getFields()) {
            boolean hit = replace != null && f.getName().equalsIgnoreCase(replace);
            list.add(new Expr.Item(f.getName(), hit ? with : Expr.field(f.getName())));
        }
        return list;
    }

    private DataSet project(List<Expr.Item> items) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = items.get(i).expr.type(n -> meta.getField(n).getDataType());
            fields[i] = new Field(items.get(i).name, t == null ? DataType.StringType : t);
        }
        RowMeta out = new RowMeta(fields);
        Ctx ctx = new Ctx(meta, out);
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            ctx.row = r;
            Object[] o = new Object[fields.length];
            for (int i = 0; i < o.length; i++) {
                ctx.current = fields[i].getName();
                o[i] = widen(fields[i].getDataType(), items.get(i).expr.eval(ctx));
            }
            result.add(o);
            ctx.prevIn = r;
            ctx.prevOut = o;
        }
        return new DataSet(out, result);
    }

    static DataSet reduce(ReduceGroupFunction fn, Iterable<List<Object[]>> groups, RowMeta in) {
        RowMeta out = fn.getResultRowMeta();
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> g : groups) {
            Iterator<Object[]> it = g.iterator();
            Iterator<Object[]> produced = fn.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new Row(in, it.next());
                }
            });
            while (produced.hasNext()) {
                Object[] o = produced.next();
                if (o.length != out.getFieldCount()) {
                    throw new IllegalArgumentException("reduced row has " + o.length + " values, meta has " + out.getFieldCount());
                }
                result.add(o.clone());
            }
        }
        return new DataSet(out, result);
    }

    private DataSet reduce(ReduceGroupFunction fn, Iterable<List<Object[]>> groups) {
        return reduce(fn, groups, meta);
    }

    /** Widens a number to a wider numeric column type (Integer to Long, any number to BigDecimal). */
    static Object widen(DataType t, Object v) {
        if (v instanceof Number && (t == DataType.BigDecimalType && !(v instanceof BigDecimal)
                || t == DataType.LongType && v instanceof Integer)) {
            return DataType.convertValue(t, v);
        }
        return v;
    }

    /** A value as a join or group key: equal numbers, dates and texts (ignoring trailing blanks) give equal keys. */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = ((BigDecimal) DataType.convertValue(DataType.BigDecimalType, v)).stripTrailingZeros();
            return d.signum() == 0 ? "0" : d.toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof String ? ((String) v).replaceAll(" +$", "") : v;
    }

    static List<Object> keys(Object[] row, int[] cols) {
        Object[] k = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            k[i] = key(row[cols[i]]);
        }
        return Arrays.asList(k);
    }

    /** Rows grouped by the key columns, groups in order of first appearance. */
    Map<List<Object>, List<Object[]>> groups(int[] cols) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            groups.computeIfAbsent(keys(r, cols), k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    int[] indexes(String[] names) {
        int[] cols = new int[names.length];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = meta.getFieldIndex(names[i]);
        }
        return cols;
    }

    /** Evaluation context over one input row, with the previous input and output rows for PreRowValue. */
    static final class Ctx implements Expr.Scope {
        final RowMeta in;
        final RowMeta out;
        final Map<String, Integer> cache = new HashMap<>();
        Object[] row;
        Object[] prevIn;
        Object[] prevOut;
        String current;

        Ctx(RowMeta in, RowMeta out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public Object get(String name) {
            return row[cache.computeIfAbsent(name, in::getFieldIndex)];
        }

        @Override
        public Object prev(String name) {
            String n = name == null ? current : name;
            if (prevOut != null && out.indexOf(n) >= 0) {
                return prevOut[out.indexOf(n)];
            }
            return prevIn != null && in.indexOf(n) >= 0 ? prevIn[in.indexOf(n)] : null;
        }
    }
}
