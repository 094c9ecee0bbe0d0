// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition (property, compare, value) with and/or nests; toString() is the expression the stand-in filters with.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** isExpressValue: the value is written as it is (an expression), not as a quoted literal. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressValue = isExpressValue;
    }

    /** property like '%value%' (the value is matched anywhere in the text). */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value != null && value.contains("%") ? value : "%" + value + "%");
    }

    public QFilter and(QFilter filter) {
        return nest(filter, "and");
    }

    public QFilter and(String property, String cp, Object value) {
        return nest(new QFilter(property, cp, value), "and");
    }

    public QFilter or(QFilter filter) {
        return nest(filter, "or");
    }

    private QFilter nest(QFilter filter, String op) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, op));
        }
        return this;
    }

    /** Puts a nest before the existing ones. */
    public QFilter addFirstNest(QFilter filter, String op) {
        if (filter != null) {
            nests.add(0, new QFilterNest(filter, op));
        }
        return this;
    }

    /** A new list of this filter's direct nests (the nested filters themselves are shared). */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public void clearNests() {
        nests.clear();
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** A deep copy: the nests are copied too. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, expressValue);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.filter.copy(), n.op));
        }
        return c;
    }

    /**
     * "prop cp value": text and dates quoted ('2024-01-31 00:00:00', inner quotes doubled), collections as
     * (a,b), "is null"/"is not null" without a value. Nests follow left to right, joined with AND / OR; a
     * nest that has nests of its own is put in parentheses, and so is the text so far when the operator changes.
     */
    @Override
    public String toString() {
        String c = cp == null ? "" : cp.trim();
        String lc = c.toLowerCase();
        // no property and no compare (e.g. texts left empty in the code): names nothing to test, so restricts nothing
        boolean none = (property == null || property.trim().isEmpty()) && c.isEmpty();
        StringBuilder sb = new StringBuilder(none ? "1 = 1" : property == null ? "" : property);
        sb.append(none ? "" : " " + c);
        if (!none && !lc.equals("is null") && !lc.equals("is not null")) {
            Object v = value;
            if ((lc.equals("in") || lc.equals("not in")) && !isMany(v)) {
                v = v == null ? new ArrayList<>() : List.of(v);
            }
            sb.append(' ').append(expressValue ? String.valueOf(v) : literal(v));
        }
        String prevOp = null;
        for (QFilterNest n : nests) {
            String op = n.op == null ? "AND" : n.op.trim().toUpperCase();
            String part = n.filter.toString();
            if (!n.filter.nests.isEmpty()) {
                part = "(" + part + ")";
            }
            if (prevOp != null && !prevOp.equals(op)) {
                sb.insert(0, '(').append(')');
            }
            sb.append(' ').append(op).append(' ').append(part);
            prevOp = op;
        }
        return sb.toString();
    }

    private static boolean isMany(Object v) {
        return v instanceof Collection || (v != null && v.getClass().isArray());
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            return literal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            int n = v instanceof Collection ? ((Collection<?>) v).size() : Array.getLength(v);
            Object[] items = v instanceof Collection ? ((Collection<?>) v).toArray() : null;
            for (int i = 0; i < n; i++) {
                sb.append(i > 0 ? "," : "").append(literal(items != null ? items[i] : Array.get(v, i)));
            }
            return sb.append(')').toString();
        }
        return quote(v.toString());
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** One nest: a filter and the operator ("and"/"or") that joins it. */
    public static class QFilterNest implements Serializable {
        private final QFilter filter;
        private final String op;

        public QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }
}
