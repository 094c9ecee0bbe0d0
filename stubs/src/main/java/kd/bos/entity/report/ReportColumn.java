// Stand-in for the platform class kd.bos.entity.report.ReportColumn: one report list column (type, base data entity, display).
package kd.bos.entity.report;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private String entityId;
    private String displayProp;
    private String measureUnitField;
    private LocaleString width;
    private ColumnStyle style;
    private boolean zeroShow;
    private boolean freeze;
    private String refBasedataField;
    private Map<String, String> comboItems;

    /** A column showing property prop of the object in base data column basedataFieldKey. */
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String basedataFieldKey, String prop) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType("basedataprop");
        c.refBasedataField = basedataFieldKey;
        c.displayProp = prop;
        return c;
    }

    /** For a base data property column: the base data column it reads. */
    public String getRefBasedataField() {
        return refBasedataField;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getMeasureUnitField() {
        return measureUnitField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    /** For a combo column: the caption of each stored value. */
    public Map<String, String> getComboItems() {
        return comboItems;
    }

    public void setComboItems(Map<String, String> comboItems) {
        this.comboItems = comboItems;
    }
}
