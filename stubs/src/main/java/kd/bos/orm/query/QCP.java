// Stand-in for the platform class kd.bos.orm.query.QCP: the compare operators of a QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";

    private QCP() {
    }
}
