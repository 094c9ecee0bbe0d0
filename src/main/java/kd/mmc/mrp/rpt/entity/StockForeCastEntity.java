/*
 * Carries one row between parsing, the stored-data map and the SQL writes of
 * StockForecastImportService, with plain getters and setters. Only the material and supply org
 * numbers take part in equals and hashCode. Ids, operator, remark and quantity values are
 * therefore ignored when a parsed row is looked up among the stored rows.
 */
package kd.mmc.mrp.rpt.entity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * One supply plan row (from the import file or from the stored plan). Two rows are the same
 * when material and supply org numbers are equal.
 */
public class StockForeCastEntity {

    /**
     * StockForecastImportService treats null and 0 alike and inserts such a row as a new entry. A
     * row with any other id is updated in place.
     */
    private Long id;
    private Integer row;
    private String materialNo;
    private Long materialId;
    private String orgNo;
    private Long orgId;
    /**
     * Written as 0 when it is null on insert.
     */
    private Long operatorId;
    private String releasestatus;
    private String remark;
    private List<BigDecimal> dynamicData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public String getMaterialNo() {
        return materialNo;
    }

    public void setMaterialNo(String materialNo) {
        this.materialNo = materialNo;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public String getReleasestatus() {
        return releasestatus;
    }

    public void setReleasestatus(String releasestatus) {
        this.releasestatus = releasestatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<BigDecimal> getDynamicData() {
        return dynamicData;
    }

    public void setDynamicData(List<BigDecimal> dynamicData) {
        this.dynamicData = dynamicData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StockForeCastEntity)) {
            return false;
        }
        StockForeCastEntity other = (StockForeCastEntity) o;
        // Null numbers match only null, so two rows that both lack a material number but share an
        // org are equal.
        return Objects.equals(materialNo, other.materialNo) && Objects.equals(orgNo, other.orgNo);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so changing either one after the row becomes a map
        // key hides it from lookup.
        return Objects.hash(materialNo, orgNo);
    }
}
