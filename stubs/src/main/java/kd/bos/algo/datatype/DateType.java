// Stand-in for the platform class kd.bos.algo.datatype.DateType: a data type subclass; the code reaches the DataType constants through it.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    protected DateType() {
        super("Date");
    }
}
