// Stand-in for the platform class kd.bos.algo.ReduceGroupFunction: turns the rows of one group into output rows of the given meta.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunction {
    public abstract RowMeta getResultRowMeta();

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);
}
