package kd.mmc.mrp.report.productlineschedule;

/**
 * One template field of the line schedule result import: the field number, its display name (the
 * header text), alias, whether it must be filled, and the header column it was matched to.
 */
public class FieldProperty {

	private String number;
	private String name;
	private String alias;
	private boolean mustInput;
	/**
	 * Null until a header cell is matched. It is boxed so "unmatched" differs from column 0.
	 */
	private Integer index;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean getMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** Column index of the matched header cell, null while unmatched. */
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
