// Stand-in for the platform class kd.bos.algo.DataType: the column types of a DataSet and value conversion.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType BooleanType = new DataType("Boolean");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Converts a value to the Java type of the given data type (null stays null). */
    public static Object convertValue(DataType type, Object v) {
        if (v == null) {
            return null;
        }
        String s = v instanceof String ? ((String) v).trim() : null;
        switch (type.name) {
            case "String":
                if (v instanceof Date) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
                }
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "Long":
            case "Integer": {
                Number n;
                if (v instanceof Number) {
                    n = (Number) v;
                } else if (v instanceof Boolean) {
                    n = (Boolean) v ? 1 : 0;
                } else if (s != null) {
                    if (s.isEmpty()) {
                        return null;
                    }
                    n = new BigDecimal(s);
                } else {
                    break;
                }
                return "Long".equals(type.name) ? (Object) n.longValue() : (Object) n.intValue();
            }
            case "BigDecimal":
                if (v instanceof BigDecimal) {
                    return v;
                }
                if (v instanceof Double || v instanceof Float) {
                    return new BigDecimal(v.toString());
                }
                if (v instanceof Number) {
                    return BigDecimal.valueOf(((Number) v).longValue());
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
                }
                if (s != null) {
                    return s.isEmpty() ? null : new BigDecimal(s);
                }
                break;
            case "Date":
            case "Timestamp": {
                Date d;
                if (v instanceof Date) {
                    d = (Date) v;
                } else if (v instanceof Number) {
                    d = new Date(((Number) v).longValue());
                } else if (v instanceof LocalDate) {
                    d = toDate(((LocalDate) v).atStartOfDay());
                } else if (v instanceof LocalDateTime) {
                    d = toDate((LocalDateTime) v);
                } else if (s != null) {
                    d = parseDate(s);
                } else {
                    break;
                }
                return d == null || "Date".equals(type.name) || d instanceof Timestamp ? d : new Timestamp(d.getTime());
            }
            case "Boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).doubleValue() != 0;
                }
                if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                    return Boolean.TRUE;
                }
                if ("0".equals(s) || "false".equalsIgnoreCase(s) || "".equals(s)) {
                    return Boolean.FALSE;
                }
                break;
            default:
        }
        throw new IllegalArgumentException("cannot convert " + v + " (" + v.getClass().getSimpleName() + ") to " + type.name);
    }

    private static Date toDate(LocalDateTime t) {
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        String t = s.replace('T', ' ').replace('/', '-');
        if (t.length() <= 10) {
            return toDate(LocalDate.parse(t, DateTimeFormatter.ofPattern("yyyy-M-d")).atStartOfDay());
        }
        int dot = t.indexOf('.');
        if (dot > 0) {
            t = t.substring(0, dot);
        }
        String p = t.chars().filter(c -> c == ':').count() == 1 ? "yyyy-M-d H:m" : "yyyy-M-d H:m:s";
        return toDate(LocalDateTime.parse(t, DateTimeFormatter.ofPattern(p)));
    }
}
