// Stand-in for the platform class kd.bos.orm.query.QEmptyValue: the "empty" value a filter may carry (the code only tests for it).
package kd.bos.orm.query;

public final class QEmptyValue {
}
