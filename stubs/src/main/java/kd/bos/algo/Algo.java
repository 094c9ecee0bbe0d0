// Stand-in for the platform class kd.bos.algo.Algo: entry point that makes DataSet builders.
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
