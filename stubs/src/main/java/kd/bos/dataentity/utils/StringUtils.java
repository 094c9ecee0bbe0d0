// Stand-in for the platform class kd.bos.dataentity.utils.StringUtils: null-safe text checks.
package kd.bos.dataentity.utils;

public class StringUtils {
    /** Null, or text (an object's toString()) of only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Both null counts as a match, as does any text with an empty prefix. */
    public static boolean startsWith(String value, String prefix) {
        return value == null || prefix == null ? value == prefix : value.startsWith(prefix);
    }
}
