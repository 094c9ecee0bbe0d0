// Stand-in for the platform class kd.bos.orm.query.QEmptyValue: the "empty" value a filter may carry; written as ''.
package kd.bos.orm.query;

public final class QEmptyValue {
    @Override
    public String toString() {
        return "";
    }
}
