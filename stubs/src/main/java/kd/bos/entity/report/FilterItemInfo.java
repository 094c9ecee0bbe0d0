// Stand-in for the platform class kd.bos.entity.report.FilterItemInfo: one filter field of a report query with its value.
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }
}
