// Stand-in for the platform class kd.bos.dataentity.utils.ArrayUtils: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** A new array of first's type holding first's items, then more's; a null array adds nothing. */
    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... more) {
        if (first == null) {
            return more == null ? null : more.clone();
        }
        if (more == null) {
            return first.clone();
        }
        T[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
