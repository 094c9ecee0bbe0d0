// Stand-in for the platform class kd.bos.entity.operate.GridConfigurationRow: one column of a saved list layout.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {
    private final String fieldKey;
    private final LocaleString fieldName;
    private final boolean hide;

    public GridConfigurationRow(String fieldKey, LocaleString fieldName, boolean hide) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.hide = hide;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public boolean isHide() {
        return hide;
    }
}
