package kd.mmc.mrp.common.entity.gross;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gross demand of one material and one requirement source, bucketed per week or month.
 * The date list holds the period keys in order followed by "total"; every key starts at zero.
 */
public class RequireTypeSummaryEntity {

    private static final String TOTAL = "total";

    private final Long materialId;
    private final String requireResource;
    private final List<String> dateList;
    private final Map<String, BigDecimal> qtyMap = new LinkedHashMap<>();

    // The configured code is part of the callers' group key (MaterialInfo); nothing reads it back here.
    public RequireTypeSummaryEntity(boolean isWeek, int periodCount, Date start, Long materialId, Long configuredcode,
                                    String requireResource) {
        this.materialId = materialId;
        this.requireResource = requireResource;
        this.dateList = periodKeys(isWeek, periodCount, start);
        // Total goes after the period keys and starts at zero like them.
        this.dateList.add(TOTAL);
        for (String key : dateList) {
            qtyMap.put(key, BigDecimal.ZERO);
        }
    }

    /**
     * Keys of periodCount periods from the one holding start: weekly the Monday of each week as
     * yyyy/M/d, monthly yyyy/M (no zero padding), as the report queries bucket a date.
     */
    static List<String> periodKeys(boolean isWeek, int periodCount, Date start) {
        // The two spare slots leave room for the keys the entities add. A count of zero or less
        // gives an empty list.
        List<String> keys = new ArrayList<>(Math.max(periodCount, 0) + 2);
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        if (isWeek) {
            // Moves back to Monday: Wednesday is 4, MONDAY is 2, so -2 days. Sunday is 1, so 2 - 8
            // = -6 days, the Monday before. Monday moves 0.
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // Sunday ends a Monday-first week.
            cal.add(Calendar.DATE, Calendar.MONDAY - (day == Calendar.SUNDAY ? 8 : day));
        } else {
            // Starting from day 1 keeps monthly steps from drifting. Adding a month to the 31st
            // would clamp to the shorter month's end and stay there.
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        for (int i = 0; i < periodCount; i++) {
            if (isWeek) {
                // Calendar months are zero-based, hence +1. No zero padding, so the fifth of March
                // reads 3/5.
                keys.add(cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH));
                cal.add(Calendar.DATE, 7);
            } else {
                keys.add(cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1));
                cal.add(Calendar.MONTH, 1);
            }
        }
        return keys;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public String getRequireResource() {
        return requireResource;
    }

    /**
     * The list and map are returned as held, so callers that fill in quantities change this
     * entity.
     */
    public List<String> getDateList() {
        return dateList;
    }

    public Map<String, BigDecimal> getQtyMap() {
        return qtyMap;
    }
}
