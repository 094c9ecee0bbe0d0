package kd.mmc.mrp.report.rpt.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportViewHost;

/** Test support: builds a forecast workbook against a report's columns and runs the import dialog on it. */
final class ImportDialog {

    private ImportDialog() {
    }

    /** The report's columns as the import reads them: shown, without "fseq". */
    static List<ReportColumn> columns(IFormView report) {
        ReportList list = report.getControl("reportlistap");
        return ReportList.leafColumns(list.getReportModel().getColumns()).stream()
                .filter(c -> !c.isHide() && !"fseq".equals(c.getFieldKey())).collect(Collectors.toList());
    }

    /** Row 0 a title, row 1 blank, row 2 the captions, then one row per map (field key -> cell text). */
    static byte[] workbook(List<ReportColumn> columns, List<Map<String, String>> rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("forecast");
            Row head = sheet.createRow(2);
            for (int i = 0; i < columns.size(); i++) {
                head.createCell(i).setCellValue(columns.get(i).getCaption().getLocaleValue());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 3);
                for (int i = 0; i < columns.size(); i++) {
                    String v = rows.get(r).get(columns.get(i).getFieldKey());
                    if (v != null) {
                        row.createCell(i).setCellValue(v);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** The report's list as its export downloads it, with cells changed: list row index -> (field key -> new text). */
    static byte[] exported(IFormView report, Map<Integer, Map<String, String>> changes) throws IOException {
        List<String> keys = columns(report).stream().map(ReportColumn::getFieldKey).collect(Collectors.toList());
        String url = report.<ReportList>getControl("reportlistap").exportExcel();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            changes.forEach((r, cells) -> cells.forEach((key, v) -> wb.getSheetAt(0).getRow(r + 3).getCell(keys.indexOf(key)).setCellValue(v)));
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** Opens the dialog from the report, uploads the file (unless null) and presses OK. */
    static FormView run(IFormView report, AbstractFormPlugin plugin, Map<String, Object> params, byte[] file) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mrp_forecastimport");
        params.forEach(p::setCustomParam);
        FormView dlg = ReportViewHost.openForm(p, report, plugin);
        if (file != null) {
            AttachmentPanel panel = dlg.getControl("attachmentpanelap");
            panel.upload("forecast.xlsx", new ByteArrayInputStream(file));
        }
        dlg.<Control>getControl("btn_ok").click();
        return dlg;
    }

    /** The first column of the error workbook offered behind btn_view. */
    static List<String> errorWorkbook(FormView dlg) throws IOException {
        dlg.<Control>getControl("btn_view").click();
        String url = dlg.getDownloads().get(dlg.getDownloads().size() - 1);
        List<String> lines = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Row row : wb.getSheetAt(0)) {
                lines.add(row.getCell(0).getStringCellValue());
            }
        }
        return lines;
    }
}
