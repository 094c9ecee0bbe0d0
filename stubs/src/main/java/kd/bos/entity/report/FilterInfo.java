// Stand-in for the platform class kd.bos.entity.report.FilterInfo: a report query's filter items, common QFilters and column head filters.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The item of that field, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (i.getPropName().equals(propName)) {
                return i;
            }
        }
        return null;
    }

    /** Sets the field's item (compare type "="), replacing an existing one's value. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo i = getFilterItem(propName);
        if (i == null) {
            filterItems.add(new FilterItemInfo(propName, value, "="));
        } else {
            i.setValue(value);
        }
    }

    /** Common filters handed to the query as they are. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Filters the user set on the list's column heads. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    /** Numbers as they are, text parsed, null or blank as 0, base data by its id. */
    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public Date getDate(String propName) {
        Object v = getValue(propName);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }
}
