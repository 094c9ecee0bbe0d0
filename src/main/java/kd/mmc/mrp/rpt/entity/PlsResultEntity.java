/*
 * Plain mutable holder for one parsed row. Each field has a getter and a setter, and no method
 * adds checks or conversion. It does not override equals or hashCode, so two rows with the same
 * values are still different keys in a set or map.
 */
package kd.mmc.mrp.rpt.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One imported line schedule result row (mrp_pls_result) as parsed from the template: base data
 * are kept as the numbers written in the sheet, times as seconds of the day.
 */
public class PlsResultEntity {

	/**
	 * This field is primitive, so an unset row number reads as 0 rather than null.
	 */
	private int rowNum;
	private String sourceOrderBillNo;
	private String sourceOrderType;
	private String materielCode;
	private String workcentre;
	private String productionOrg;
	/**
	 * The setter keeps the given Date object itself, so later changes to that object show up here.
	 */
	private Date plsdate;
	private String workShift;
	/**
	 * Boxed like the other optional numbers, so an empty value can stay null. Start and end are
	 * kept separately, and nothing here checks that start comes before end.
	 */
	private Integer workStartTime;
	private Integer workEndTime;
	private BigDecimal workPlsQty;
	private Integer productionOrder;
	private String status;

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public String getSourceOrderBillNo() {
		return sourceOrderBillNo;
	}

	public void setSourceOrderBillNo(String sourceOrderBillNo) {
		this.sourceOrderBillNo = sourceOrderBillNo;
	}

	public String getSourceOrderType() {
		return sourceOrderType;
	}

	public void setSourceOrderType(String sourceOrderType) {
		this.sourceOrderType = sourceOrderType;
	}

	public String getMaterielCode() {
		return materielCode;
	}

	public void setMaterielCode(String materielCode) {
		this.materielCode = materielCode;
	}

	public String getWorkcentre() {
		return workcentre;
	}

	public void setWorkcentre(String workcentre) {
		this.workcentre = workcentre;
	}

	public String getProductionOrg() {
		return productionOrg;
	}

	public void setProductionOrg(String productionOrg) {
		this.productionOrg = productionOrg;
	}

	public Date getPlsdate() {
		return plsdate;
	}

	public void setPlsdate(Date plsdate) {
		this.plsdate = plsdate;
	}

	public String getWorkShift() {
		return workShift;
	}

	public void setWorkShift(String workShift) {
		this.workShift = workShift;
	}

	public Integer getWorkStartTime() {
		return workStartTime;
	}

	public void setWorkStartTime(Integer workStartTime) {
		this.workStartTime = workStartTime;
	}

	public Integer getWorkEndTime() {
		return workEndTime;
	}

	public void setWorkEndTime(Integer workEndTime) {
		this.workEndTime = workEndTime;
	}

	public BigDecimal getWorkPlsQty() {
		return workPlsQty;
	}

	public void setWorkPlsQty(BigDecimal workPlsQty) {
		this.workPlsQty = workPlsQty;
	}

	public Integer getProductionOrder() {
		return productionOrder;
	}

	public void setProductionOrder(Integer productionOrder) {
		this.productionOrder = productionOrder;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
