// Stand-in for the platform class kd.bos.algo.expr.Expr: the one expression language (parser and evaluator) of filters, select items and orders.
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;

/**
 * A parsed expression. Grammar (keywords ignore case): or / and / not / comparison (= != <> < > <= >=,
 * [not] like, [not] in (...), is [not] null) / + - / * / unary - / literal, field, (expr), case, cast, function.
 * Comparisons and logic are three-valued: a comparison with null gives null, which a filter treats as false.
 */
public final class Expr {
    /** Where an expression reads its field values. */
    public interface Scope {
        Object get(String name);

        /** The named field (null: the field being computed) in the previous output row, or null. */
        default Object prev(String name) {
            return null;
        }
    }

    /** One item of a select list: its output name and expression. */
    public static final class Item {
        public final String name;
        public final Expr expr;

        public Item(String name, Expr expr) {
            this.name = name;
            this.expr = expr;
        }
    }

    private static final Set<String> RESERVED = Set.of("and", "or", "not", "like", "in", "is", "null", "as", "case",
            "when", "then", "else", "end", "true", "false");
    private static final Set<String> FUNCTIONS = Set.of("nulltozero", "abs", "to_char", "to_date", "prerowvalue");

    private final String op;
    private final Object val;
    private final Expr[] kids;

    private Expr(String op, Object val, Expr... kids) {
        this.op = op;
        this.val = val;
        this.kids = kids;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        p.end();
        return e;
    }

    /** A reference to one field, whatever characters its name has. */
    public static Expr field(String name) {
        return new Expr("ref", name);
    }

    /** Parses "expr [[as] alias], ..."; an item without alias is named by its field or by its text. */
    public static List<Item> parseSelectList(String text) {
        Parser p = new Parser(text);
        List<Item> items = new ArrayList<>();
        do {
            int start = p.start;
            Expr e = p.expr();
            String name = e.op.equals("ref") ? (String) e.val : text.substring(start, p.start).trim();
            if (p.kw("as")) {
                p.next();
                name = p.ident();
            } else if (p.kind == 'i' && !RESERVED.contains(p.tok.toLowerCase(Locale.ROOT))) {
                name = p.ident();
            }
            items.add(new Item(name, e));
        } while (p.accept(","));
        p.end();
        return items;
    }

    /** The field names an expression, select list or order list refers to. */
    public static Set<String> identifiers(String exprOrSelectList) {
        Set<String> out = new LinkedHashSet<>();
        for (Item it : parseSelectList(exprOrSelectList)) {
            it.expr.collect(out);
        }
        return out;
    }

    private void collect(Set<String> out) {
        if (op.equals("ref")) {
            out.add((String) val);
        } else if (val instanceof Expr) {
            ((Expr) val).collect(out);
        }
        for (Expr k : kids) {
            if (k != null) {
                k.collect(out);
            }
        }
    }

    /** True only when the value is true (null and false are not). */
    public static boolean test(Object v) {
        return Boolean.TRUE.equals(truth(v));
    }

    public Object eval(Scope s) {
        switch (op) {
            case "lit":
                return val;
            case "ref":
                return s.get((String) val);
            case "neg": {
                Object v = kids[0].eval(s);
                return v == null ? null : arith("-", 0, v);
            }
            case "+":
            case "-":
            case "*":
            case "/":
                return arith(op, kids[0].eval(s), kids[1].eval(s));
            case "=":
            case "!=":
            case "<":
            case ">":
            case "<=":
            case ">=": {
                Object a = kids[0].eval(s);
                Object b = kids[1].eval(s);
                if (a == null || b == null) {
                    return null;
                }
                int c = compare(a, b);
                switch (op) {
                    case "=": return c == 0;
                    case "!=": return c != 0;
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    default: return c >= 0;
                }
            }
            case "and": {
                Boolean a = truth(kids[0].eval(s));
                if (Boolean.FALSE.equals(a)) {
                    return false;
                }
                Boolean b = truth(kids[1].eval(s));
                return Boolean.FALSE.equals(b) ? Boolean.FALSE : a == null || b == null ? null : Boolean.TRUE;
            }
            case "or": {
                Boolean a = truth(kids[0].eval(s));
                if (Boolean.TRUE.equals(a)) {
                    return true;
                }
                Boolean b = truth(kids[1].eval(s));
                return Boolean.TRUE.equals(b) ? Boolean.TRUE : a == null || b == null ? null : Boolean.FALSE;
            }
            case "not": {
                Boolean a = truth(kids[0].eval(s));
                return a == null ? null : !a;
            }
            case "isnull":
                return (kids[0].eval(s) == null) != (Boolean) val;
            case "like": {
                Object a = kids[0].eval(s);
                Object b = kids[1].eval(s);
                if (a == null || b == null) {
                    return null;
                }
                return like(str(a), str(b)) != (Boolean) val;
            }
            case "in": {
                Object a = kids[0].eval(s);
                if (a == null) {
                    return null;
                }
                for (int i = 1; i < kids.length; i++) {
                    Object b = kids[i].eval(s);
                    if (b != null && compare(a, b) == 0) {
                        return !(Boolean) val;
                    }
                }
                return (Boolean) val;
            }
            case "case": {
                Object subject = val == null ? null : ((Expr) val).eval(s);
                for (int i = 0; i + 1 < kids.length; i += 2) {
                    Object c = kids[i].eval(s);
                    boolean hit = val == null ? test(c) : subject != null && c != null && compare(subject, c) == 0;
                    if (hit) {
                        return kids[i + 1].eval(s);
                    }
                }
                return kids.length % 2 == 1 ? kids[kids.length - 1].eval(s) : null;
            }
            case "cast": {
                Object v = kids[0].eval(s);
                return DataType.convertValue((DataType) val, v);
            }
            default:
                return call(s);
        }
    }

    private Object call(Scope s) {
        String fn = op.substring(3);
        if (fn.equals("prerowvalue")) {
            return s.prev(kids.length == 0 ? null : (String) kids[0].val);
        }
        Object v = kids[0].eval(s);
        switch (fn) {
            case "nulltozero":
                return v == null ? 0 : v;
            case "abs":
                return v == null ? null : compare(v, 0) < 0 ? arith("-", 0, v) : v;
            case "to_char":
                return str(v);
            default: { // to_date
                if (v == null || v instanceof Date) {
                    return v;
                }
                if (kids.length == 1) {
                    return DataType.convertValue(DataType.DateType, v);
                }
                try {
                    return new SimpleDateFormat(javaPattern(str(kids[1].eval(s)))).parse(str(v));
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("to_date: '" + v + "' does not match its pattern", e);
                }
            }
        }
    }

    /** Accepts Java patterns and the SQL forms YYYY, MM, DD, HH24, MI, SS. */
    private static String javaPattern(String p) {
        if (!p.contains("YYYY") && !p.contains("HH24") && !p.contains("MI")) {
            return p;
        }
        return p.replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss");
    }

    /** The type of the expression's result, from the field types; null for an untyped null. */
    public DataType type(Function<String, DataType> fieldTypes) {
        switch (op) {
            case "lit":
                return typeOf(val);
            case "ref":
                return fieldTypes.apply((String) val);
            case "neg":
            case "fn:abs":
                return kids[0].type(fieldTypes);
            case "fn:nulltozero": {
                DataType t = kids[0].type(fieldTypes);
                return t == null ? DataType.IntegerType : t;
            }
            case "fn:prerowvalue":
                return kids.length == 0 ? null : kids[0].type(fieldTypes);
            case "fn:to_char":
                return DataType.StringType;
            case "fn:to_date":
                return DataType.DateType;
            case "cast":
                return (DataType) val;
            case "/":
                return DataType.BigDecimalType;
            case "+":
            case "-":
            case "*": {
                DataType a = kids[0].type(fieldTypes);
                DataType b = kids[1].type(fieldTypes);
                if (op.equals("+") && (a == DataType.StringType || b == DataType.StringType)) {
                    return DataType.StringType;
                }
                return wider(a == null ? b : a, b == null ? a : b);
            }
            case "case": {
                List<DataType> types = new ArrayList<>();
                for (int i = 1; i < kids.length; i += 2) {
                    types.add(kids[i].type(fieldTypes));
                }
                if (kids.length % 2 == 1) {
                    types.add(kids[kids.length - 1].type(fieldTypes));
                }
                types.removeIf(t -> t == null);
                DataType t = types.isEmpty() ? null : types.get(0);
                for (DataType u : types) {
                    if (rank(t) < 0 || rank(u) < 0) {
                        return t;
                    }
                    t = wider(t, u);
                }
                return t;
            }
            default:
                return DataType.BooleanType;
        }
    }

    private static DataType typeOf(Object v) {
        return v == null ? null : v instanceof String ? DataType.StringType : v instanceof Integer ? DataType.IntegerType
                : v instanceof Long ? DataType.LongType : v instanceof Boolean ? DataType.BooleanType
                : v instanceof BigDecimal ? DataType.BigDecimalType : DataType.DateType;
    }

    private static int rank(DataType t) {
        return t == DataType.IntegerType ? 0 : t == DataType.LongType ? 1 : t == DataType.BigDecimalType ? 2 : -1;
    }

    private static DataType wider(DataType a, DataType b) {
        if (a == null) {
            return null;
        }
        return rank(a) < 0 || rank(b) < 0 ? DataType.BigDecimalType : rank(a) >= rank(b) ? a : b;
    }

    // ---- values ----

    private static Boolean truth(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return (Boolean) DataType.convertValue(DataType.BooleanType, v);
    }

    private static String str(Object v) {
        return (String) DataType.convertValue(DataType.StringType, v);
    }

    private static BigDecimal dec(Object v) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op.equals("+") && (a instanceof String || b instanceof String)) {
            return str(a) + str(b);
        }
        if (integral(a) && integral(b) && !op.equals("/")) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r = op.equals("+") ? Math.addExact(x, y) : op.equals("-") ? Math.subtractExact(x, y) : Math.multiplyExact(x, y);
            return a instanceof Long || b instanceof Long ? (Object) r : (Object) Math.toIntExact(r);
        }
        BigDecimal x = dec(a);
        BigDecimal y = dec(b);
        switch (op) {
            case "+": return x.add(y);
            case "-": return x.subtract(y);
            case "*": return x.multiply(y);
            default: return x.divide(y, MathContext.DECIMAL128);
        }
    }

    private static String rtrim(String s) {
        int n = s.length();
        while (n > 0 && s.charAt(n - 1) == ' ') {
            n--;
        }
        return s.substring(0, n);
    }

    /**
     * Orders two non-null values: numbers numerically, dates with dates or date text, booleans with
     * true/false/1/0, text ignoring trailing blanks; nulls first.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date || a instanceof Number || b instanceof Number) {
            DataType t = a instanceof Date || b instanceof Date ? DataType.DateType : DataType.BigDecimalType;
            Comparable x = convertOrNull(t, a);
            Comparable y = convertOrNull(t, b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            // text that is no number or date (e.g. '') compares as text
        }
        return rtrim(str(a)).compareTo(rtrim(str(b)));
    }

    @SuppressWarnings("rawtypes")
    private static Comparable convertOrNull(DataType t, Object v) {
        try {
            return (Comparable) DataType.convertValue(t, v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    // ---- parser ----

    private static final class Parser {
        final String src;
        int pos;
        int start; // offset of the current token
        char kind; // i ident, n number, s string, o operator, e end
        String tok;

        Parser(String src) {
            this.src = src;
            next();
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + start + " in expression: " + src);
        }

        void next() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
            start = pos;
            if (pos >= src.length()) {
                kind = 'e';
                tok = "";
                return;
            }
            char c = src.charAt(pos);
            if (Character.isLetter(c) || c == '_') {
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || "_.".indexOf(src.charAt(pos)) >= 0)) {
                    pos++;
                }
                kind = 'i';
            } else if (Character.isDigit(c) || c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))) {
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < src.length() && (src.charAt(pos) == 'L' || src.charAt(pos) == 'l')) {
                    pos++;
                }
                kind = 'n';
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= src.length()) {
                        throw error("unclosed text");
                    }
                    char d = src.charAt(pos++);
                    if (d == '\'') {
                        if (pos < src.length() && src.charAt(pos) == '\'') {
                            pos++;
                        } else {
                            break;
                        }
                    }
                    sb.append(d);
                }
                kind = 's';
                tok = sb.toString();
                return;
            } else {
                String two = src.startsWith("<=", pos) || src.startsWith(">=", pos) || src.startsWith("<>", pos)
                        || src.startsWith("!=", pos) || src.startsWith("==", pos) ? src.substring(pos, pos + 2) : null;
                if (two == null && "=<>+-*/(),".indexOf(c) < 0) {
                    throw error("unexpected character '" + c + "'");
                }
                pos += two == null ? 1 : 2;
                kind = 'o';
            }
            tok = src.substring(start, pos);
        }

        boolean kw(String k) {
            return kind == 'i' && tok.equalsIgnoreCase(k);
        }

        boolean accept(String o) {
            if (kind == 'o' && tok.equals(o) || kw(o)) {
                next();
                return true;
            }
            return false;
        }

        void expect(String o) {
            if (!accept(o)) {
                throw error("expected '" + o + "' but found '" + tok + "'");
            }
        }

        String ident() {
            if (kind != 'i') {
                throw error("expected a name but found '" + tok + "'");
            }
            String t = tok;
            next();
            return t;
        }

        void end() {
            if (kind != 'e') {
                throw error("unexpected '" + tok + "'");
            }
        }

        Expr expr() {
            Expr e = and();
            while (accept("or")) {
                e = new Expr("or", null, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Expr("and", null, e, not());
            }
            return e;
        }

        Expr not() {
            return accept("not") ? new Expr("not", null, not()) : comparison();
        }

        Expr comparison() {
            Expr a = sum();
            if (kind == 'o' && Set.of("=", "==", "!=", "<>", "<", ">", "<=", ">=").contains(tok)) {
                String o = tok.equals("<>") ? "!=" : tok.equals("==") ? "=" : tok;
                next();
                return new Expr(o, null, a, sum());
            }
            if (accept("is")) {
                boolean negate = accept("not");
                expect("null");
                return new Expr("isnull", negate, a);
            }
            boolean negate = accept("not");
            if (accept("like")) {
                return new Expr("like", negate, a, sum());
            }
            if (accept("in")) {
                List<Expr> list = new ArrayList<>(List.of(a));
                expect("(");
                if (!accept(")")) {
                    do {
                        list.add(sum());
                    } while (accept(","));
                    expect(")");
                }
                return new Expr("in", negate, list.toArray(new Expr[0]));
            }
            if (negate) {
                throw error("expected like or in after not");
            }
            return a;
        }

        Expr sum() {
            Expr e = product();
            while (kind == 'o' && (tok.equals("+") || tok.equals("-"))) {
                String o = tok;
                next();
                e = new Expr(o, null, e, product());
            }
            return e;
        }

        Expr product() {
            Expr e = unary();
            while (kind == 'o' && (tok.equals("*") || tok.equals("/"))) {
                String o = tok;
                next();
                e = new Expr(o, null, e, unary());
            }
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                return new Expr("neg", null, unary());
            }
            accept("+");
            return primary();
        }

        Expr primary() {
            String t = tok;
            switch (kind) {
                case 'n':
                    next();
                    if (t.endsWith("L") || t.endsWith("l")) {
                        return new Expr("lit", Long.valueOf(t.substring(0, t.length() - 1)));
                    }
                    if (t.contains(".")) {
                        return new Expr("lit", new BigDecimal(t));
                    }
                    long v = Long.parseLong(t);
                    return new Expr("lit", v == (int) v ? (Object) (int) v : (Object) v);
                case 's':
                    next();
                    return new Expr("lit", t);
                case 'o':
                    expect("(");
                    Expr e = expr();
                    expect(")");
                    return e;
                case 'i':
                    break;
                default:
                    throw error("unexpected end");
            }
            String lower = t.toLowerCase(Locale.ROOT);
            switch (lower) {
                case "null":
                    next();
                    return new Expr("lit", null);
                case "true":
                case "false":
                    next();
                    return new Expr("lit", Boolean.valueOf(lower));
                case "case":
                    return caseExpr();
                case "cast": {
                    next();
                    expect("(");
                    Expr v = expr();
                    expect("as");
                    String type = ident();
                    expect(")");
                    for (DataType d : new DataType[]{DataType.StringType, DataType.LongType, DataType.IntegerType,
                            DataType.BigDecimalType, DataType.DateType, DataType.TimestampType, DataType.BooleanType}) {
                        if (d.getName().equalsIgnoreCase(type)) {
                            return new Expr("cast", d, v);
                        }
                    }
                    throw error("unknown type " + type);
                }
                default:
            }
            if (RESERVED.contains(lower)) {
                throw error("unexpected '" + t + "'");
            }
            next();
            if (!(kind == 'o' && tok.equals("("))) {
                return new Expr("ref", t);
            }
            if (!FUNCTIONS.contains(lower)) {
                throw error("unknown function " + t);
            }
            next();
            List<Expr> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(expr());
                } while (accept(","));
                expect(")");
            }
            int min = lower.equals("prerowvalue") ? 0 : 1;
            int max = lower.equals("to_date") ? 2 : 1;
            if (args.size() < min || args.size() > max || lower.equals("prerowvalue") && args.size() == 1 && !args.get(0).op.equals("ref")) {
                throw error("wrong arguments for " + t);
            }
            return new Expr("fn:" + lower, null, args.toArray(new Expr[0]));
        }

        Expr caseExpr() {
            next();
            Expr subject = kw("when") ? null : expr();
            List<Expr> parts = new ArrayList<>();
            while (accept("when")) {
                parts.add(expr());
                expect("then");
                parts.add(expr());
            }
            if (parts.isEmpty()) {
                throw error("expected when");
            }
            if (accept("else")) {
                parts.add(expr());
            }
            expect("end");
            return new Expr("case", subject, parts.toArray(new Expr[0]));
        }
    }
}
