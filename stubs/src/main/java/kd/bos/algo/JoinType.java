// Stand-in for the platform class kd.bos.algo.JoinType: the kinds of DataSet join the code uses.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
