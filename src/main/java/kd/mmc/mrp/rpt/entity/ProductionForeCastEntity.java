/*
 * Holds the fields of a parsed or loaded row, with plain getters and setters; only equals and
 * hashCode carry logic. The identity fields are the offering, supply org, demand model and
 * operator numbers. Ids, names, status, remark and the quantity values never affect matching.
 * These fields stay mutable, so changing one after the row is used as a hash key leaves it
 * unreachable under its old hash.
 */
package kd.mmc.mrp.rpt.entity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * One production forecast row (from the import file or from the stored plan). Two rows are the
 * same forecast when offering, supply org, strategy and operator numbers are equal; no operator
 * equals a blank one.
 */
public class ProductionForeCastEntity {

    /**
     * Not part of equality, so a loaded row and a parsed row with different ids can still be
     * equal.
     */
    private Long id;
    private Integer row;
    private String offeringNo;
    private String offeringName;
    private Long offeringId;
    private String orgNo;
    private Long orgId;
    private String demandmodel;
    private String operatorNo;
    private Long operatorId;
    private String acqstatus;
    private String remark;
    /**
     * The setter stores the list it is given, without copying it.
     */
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

    public String getOfferingNo() {
        return offeringNo;
    }

    public void setOfferingNo(String offeringNo) {
        this.offeringNo = offeringNo;
    }

    public String getOfferingName() {
        return offeringName;
    }

    public void setOfferingName(String offeringName) {
        this.offeringName = offeringName;
    }

    public Long getOfferingId() {
        return offeringId;
    }

    public void setOfferingId(Long offeringId) {
        this.offeringId = offeringId;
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

    public String getDemandmodel() {
        return demandmodel;
    }

    public void setDemandmodel(String demandmodel) {
        this.demandmodel = demandmodel;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public String getAcqstatus() {
        return acqstatus;
    }

    public void setAcqstatus(String acqstatus) {
        this.acqstatus = acqstatus;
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
        if (!(o instanceof ProductionForeCastEntity)) {
            return false;
        }
        ProductionForeCastEntity other = (ProductionForeCastEntity) o;
        // operatorNo is compared after null is turned into "", so null and "" are equal while " "
        // differs from both. The other three fields match null only with null.
        return Objects.equals(offeringNo, other.offeringNo) && Objects.equals(orgNo, other.orgNo)
                && Objects.equals(demandmodel, other.demandmodel)
                && Objects.equals(Objects.toString(operatorNo, ""), Objects.toString(other.operatorNo, ""));
    }

    @Override
    public int hashCode() {
        // Hashes the same normalised operator number that equals compares, so rows with a null
        // operator and rows with an "" operator land in the same bucket.
        return Objects.hash(offeringNo, orgNo, demandmodel, Objects.toString(operatorNo, ""));
    }
}
