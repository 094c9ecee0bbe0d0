// Stand-in for the platform class kd.bos.algo.JoinDataSet: a pending join; on/select collect the plan, finish computes it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.expr.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;
    private String[] select;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Output items taken from the left and from the right set. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftSelect = leftFields;
        rightSelect = rightFields;
        select = null;
        return this;
    }

    /** Output items read from the left set, or from the right set where the left has no such field. */
    public JoinDataSet select(String[] fields) {
        select = fields;
        leftSelect = null;
        rightSelect = null;
        return this;
    }

    public DataSet finish() {
        if (on.isEmpty()) {
            throw new IllegalStateException("join without on(...)");
        }
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        // items: side (0 left, 1 right) and expression
        List<Expr.Item> items = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        if (select != null) {
            for (String s : select) {
                boolean fromLeft = lm.indexOf(s.trim()) >= 0
                        || rm.indexOf(s.trim()) < 0 && Expr.identifiers(s).stream().allMatch(n -> lm.indexOf(n) >= 0);
                List<Expr.Item> list = DataSet.items(fromLeft ? lm : rm, s);
                items.addAll(list);
                list.forEach(it -> sides.add(fromLeft ? 0 : 1));
            }
        } else {
            add(items, sides, lm, leftSelect == null ? lm.getFieldNames() : leftSelect, 0);
            add(items, sides, rm, rightSelect == null ? rm.getFieldNames() : rightSelect, 1);
        }
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            RowMeta m = sides.get(i) == 0 ? lm : rm;
            DataType t = items.get(i).expr.type(n -> m.getField(n).getDataType());
            fields[i] = new Field(items.get(i).name, t == null ? DataType.StringType : t);
        }
        Map<List<Object>, List<Object[]>> index = right.groups(rk);
        DataSet.Ctx lc = new DataSet.Ctx(lm, lm);
        DataSet.Ctx rc = new DataSet.Ctx(rm, rm);
        Object[] nulls = new Object[rm.getFieldCount()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object> key = DataSet.keys(l, lk);
            List<Object[]> matches = key.contains(null) ? null : index.get(key);
            if (matches == null) {
                if (type == JoinType.INNER) {
                    continue;
                }
                matches = Arrays.<Object[]>asList(nulls);
            }
            for (Object[] r : matches) {
                lc.row = l;
                rc.row = r;
                Object[] o = new Object[fields.length];
                for (int i = 0; i < o.length; i++) {
                    o[i] = DataSet.widen(fields[i].getDataType(), items.get(i).expr.eval(sides.get(i) == 0 ? lc : rc));
                }
                out.add(o);
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static void add(List<Expr.Item> items, List<Integer> sides, RowMeta meta, String[] names, int side) {
        for (String n : names) {
            for (Expr.Item it : DataSet.items(meta, n)) {
                items.add(it);
                sides.add(side);
            }
        }
    }
}
