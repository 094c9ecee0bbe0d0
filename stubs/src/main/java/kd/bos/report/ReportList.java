// Stand-in for the platform class kd.bos.report.ReportList: a report's list control: designed columns, shown rows, selection, clicks, export.
package kd.bos.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final JsonNode columnsDef;
    private final String pkField;
    private final ReportListModel reportModel = new ReportListModel();
    private final EntryState entryState = new EntryState();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();

    /**
     * columnsDef: the form metadata's "columns" array: {"key", "caption", "type", "entity", "displayProp", "hide",
     * "zeroShow", "freeze", "measureUnitField", "items" (a combo column's {value: caption})}, or {"key", "caption", "children": [...]} for a group.
     * pkField: the row field that is a selected row's primary key.
     */
    public ReportList(String key, JsonNode columnsDef, String pkField) {
        super(key);
        this.columnsDef = columnsDef;
        this.pkField = pkField;
    }

    /** The designed columns (a new list each call). */
    public List<AbstractReportColumn> getColumns() {
        return readColumns(columnsDef);
    }

    private static List<AbstractReportColumn> readColumns(JsonNode defs) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        if (defs != null) {
            for (JsonNode d : defs) {
                AbstractReportColumn c;
                if (d.has("children")) {
                    ReportColumnGroup g = new ReportColumnGroup();
                    g.getChildren().addAll(readColumns(d.get("children")));
                    c = g;
                } else {
                    ReportColumn rc = new ReportColumn();
                    rc.setFieldType(d.path("type").asText("text"));
                    rc.setEntityId(d.hasNonNull("entity") ? d.get("entity").asText() : null);
                    rc.setDisplayProp(d.hasNonNull("displayProp") ? d.get("displayProp").asText() : null);
                    rc.setMeasureUnitField(d.hasNonNull("measureUnitField") ? d.get("measureUnitField").asText() : null);
                    rc.setZeroShow(d.path("zeroShow").asBoolean());
                    rc.setFreeze(d.path("freeze").asBoolean());
                    if (d.has("items")) {
                        Map<String, String> items = new LinkedHashMap<>();
                        d.get("items").fields().forEachRemaining(i -> items.put(i.getKey(), i.getValue().asText()));
                        rc.setComboItems(items);
                    }
                    c = rc;
                }
                c.setFieldKey(d.path("key").asText());
                c.setCaption(new LocaleString(d.path("caption").asText()));
                c.setHide(d.path("hide").asBoolean());
                cols.add(c);
            }
        }
        return cols;
    }

    /** The columns under cols, groups opened, in order. */
    public static List<ReportColumn> leafColumns(List<AbstractReportColumn> cols) {
        List<ReportColumn> out = new ArrayList<>();
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                out.addAll(leafColumns(((ReportColumnGroup) c).getChildren()));
            } else {
                out.add((ReportColumn) c);
            }
        }
        return out;
    }

    /** A cell as the list shows it: base data by its display property (default number), a combo value by its caption, dates as yyyy-MM-dd[ HH:mm:ss], numbers plain. */
    public static String displayValue(ReportColumn col, DynamicObject row) {
        Object v = row.get(col.getFieldKey());
        if (col.getComboItems() != null && v != null && col.getComboItems().containsKey(v.toString())) {
            return col.getComboItems().get(v.toString());
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get(col.getDisplayProp() == null ? "number" : col.getDisplayProp());
        }
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return (b.signum() == 0 ? BigDecimal.ZERO : b).toPlainString();
        }
        if (v instanceof Date) {
            String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return t.endsWith(" 00:00:00") ? t.substring(0, 10) : t;
        }
        return v == null ? "" : v.toString();
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public String getPkField() {
        return pkField;
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowListeners.add(l);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState.selectedRows = new int[0];
        entryState.focusRow = -1;
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.selectedRows = rows.clone();
        entryState.focusRow = focusRow;
    }

    /** Host: a user clicks row (selected alone and focused; -1 clears the selection), then entryRowClick. */
    public void rowClick(int row) {
        if (row < 0) {
            clearEntryState();
        } else {
            selectRows(new int[] {row}, row);
        }
        fireRowClick(row);
    }

    /** Host: entryRowClick to every row click listener, the selection left as it is. */
    public void fireRowClick(int row) {
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : rowListeners) {
            l.entryRowClick(e);
        }
    }

    /** Host: a user clicks the hyperlink of fieldName in row: hyperLinkClick with that row's data. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row, reportModel.getRowData(row));
        for (HyperLinkClickListener l : hyperListeners) {
            l.hyperLinkClick(e);
        }
    }

    /**
     * Writes an xlsx to the temp file cache (two hours) and returns its URL: row 0 the form's caption (its id where the
     * metadata has none), row 1 empty, row 2 the visible columns' captions (no "fseq"), then the rows' shown values.
     */
    public String exportExcel() {
        List<ReportColumn> cols = new ArrayList<>();
        leafColumns(reportModel.getColumns()).stream().filter(c -> !c.isHide() && !"fseq".equals(c.getFieldKey())).forEach(cols::add);
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(getView() == null ? getKey()
                    : getView().getModel().getDataEntityType().getDisplayName().getLocaleValue());
            sheet.createRow(1);
            Row head = sheet.createRow(2);
            for (int i = 0; i < cols.size(); i++) {
                LocaleString cap = cols.get(i).getCaption();
                head.createCell(i).setCellValue(cap == null ? "" : cap.getLocaleValue());
            }
            for (int r = 0; r < reportModel.getRowCount(); r++) {
                Row row = sheet.createRow(r + 3);
                for (int i = 0; i < cols.size(); i++) {
                    Object v = reportModel.getRowData(r).get(cols.get(i).getFieldKey());
                    if (v instanceof Number) {
                        row.createCell(i).setCellValue(((Number) v).doubleValue());
                    } else {
                        row.createCell(i).setCellValue(displayValue(cols.get(i), reportModel.getRowData(r)));
                    }
                }
            }
            wb.write(out);
            String name = (getView() == null ? getKey() : getView().getFormShowParameter().getFormId()) + ".xlsx";
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new IllegalStateException("export failed: " + e.getMessage(), e);
        }
    }

    /** Stand-in for the platform's grid entry state: the selected rows and the focused row. */
    public static class EntryState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
