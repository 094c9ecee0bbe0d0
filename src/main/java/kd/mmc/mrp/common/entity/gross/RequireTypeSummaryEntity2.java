/*
 * Holds the gross demand of one child material under one parent material, bucketed by period. The
 * constructor builds the period keys with RequireTypeSummaryEntity.periodKeys and seeds each key
 * at zero. It then frames the date list with a leading share column and a trailing total. Callers
 * add quantities into qtyMap by period key.
 */
package kd.mmc.mrp.common.entity.gross;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gross demand of one child material for one parent material, bucketed per week or month.
 * The date list is "pct_1" (the share column), the period keys, then "total_1"; the quantity map
 * holds the period keys and "total_1" at zero.
 */
public class RequireTypeSummaryEntity2 {

    private static final String PCT = "pct_1";
    private static final String TOTAL = "total_1";

    private final Long childMaterialId;
    private final Long parentMaterialId;
    private final Long pauxproperty;
    /**
     * Configured codes and user names can be reset later through setters. The material ids and the
     * parent auxiliary property are fixed at construction.
     */
    private Long configuredcode;
    private Long pconfiguredcode;
    private String demuser;
    private String supuser;
    private final List<String> dateList;
    private final Map<String, BigDecimal> qtyMap = new LinkedHashMap<>();

    public RequireTypeSummaryEntity2(boolean isWeek, int periodCount, Date start, Long materialId, Long configuredcode,
                                     Long parentMaterial, Long pconfiguredcode, String demuser, String supuser,
                                     Long pauxproperty) {
        this.childMaterialId = materialId;
        this.configuredcode = configuredcode;
        this.parentMaterialId = parentMaterial;
        this.pconfiguredcode = pconfiguredcode;
        this.demuser = demuser;
        this.supuser = supuser;
        this.pauxproperty = pauxproperty;
        // periodKeys builds a new ArrayList on each call, so adding the share and total keys below
        // changes only this entity's list.
        this.dateList = RequireTypeSummaryEntity.periodKeys(isWeek, periodCount, start);
        // Quantities are seeded before the share key is inserted. So "pct_1" appears in dateList
        // but never in qtyMap, and looking it up there yields null.
        for (String key : dateList) {
            qtyMap.put(key, BigDecimal.ZERO);
        }
        qtyMap.put(TOTAL, BigDecimal.ZERO);
        // Worked example: with two monthly periods A and B, dateList becomes [pct_1, A, B,
        // total_1] and qtyMap holds A, B, total_1 in that order.
        dateList.add(0, PCT);
        dateList.add(TOTAL);
    }

    public Long getChildMaterialId() {
        return childMaterialId;
    }

    public Long getParentMaterialId() {
        return parentMaterialId;
    }

    public Long getPauxproperty() {
        return pauxproperty;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(Long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public Long getPconfiguredcode() {
        return pconfiguredcode;
    }

    public void setPconfiguredcode(Long pconfiguredcode) {
        this.pconfiguredcode = pconfiguredcode;
    }

    public String getDemuser() {
        return demuser;
    }

    public void setDemuser(String demuser) {
        this.demuser = demuser;
    }

    public String getSupuser() {
        return supuser;
    }

    public void setSupuser(String supuser) {
        this.supuser = supuser;
    }

    public List<String> getDateList() {
        return dateList;
    }

    public Map<String, BigDecimal> getQtyMap() {
        return qtyMap;
    }
}
