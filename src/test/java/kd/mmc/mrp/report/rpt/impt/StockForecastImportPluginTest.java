/*
 * Tests the supply plan import. setUp loads the document plan fixtures as user 31 and opens the
 * supply plan report for plan 41. Each test imports through ImportDialog with calcNo P1 and calcId
 * 1. Success is judged by reopening the report with planReport() and finding rows by material and
 * supply org. Failures are read from the dialog's errors, tips and error workbook. The report
 * opened in setUp is not refreshed by the import, so it also serves as the view before import.
 */
package kd.mmc.mrp.report.rpt.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;
import kd.mmc.mrp.report.rpt.DocumentsPlanQueryPlugin;

class StockForecastImportPluginTest {

    /**
     * Both values are passed to the dialog as custom parameters on each run.
     */
    private static final Map<String, Object> PARAMS = Map.of("calcNo", "P1", "calcId", 1L);
    private ReportView report;

    @BeforeEach
    void setUp() {
        DataFixtures.clear();
        DataFixtures.load("docplan.json");
        // User 31 becomes the modifier of imported rows; the modifier name checked for the updated
        // row comes from this user.
        RequestContext.get().setCurrUserId(31L);
        report = planReport();
    }

    /** The supply plan report of plan P1 after a search: 19 shown fixed columns, then w1, w2, w3. */
    private static ReportView planReport() {
        // Each call opens a new view and searches it, so it shows whatever is stored at that
        // moment.
        ReportView view = ReportViewHost.open("mrp_documentsplanrpt", new DocumentsPlanQueryPlugin());
        view.getModel().setValue("head_plan", 41L);
        view.search();
        return view;
    }

    /**
     * Takes the first listed row with that material and supply org. If none matches, orElseThrow
     * throws NoSuchElementException and the test fails.
     */
    private static DynamicObject row(ReportView view, String material, String org) {
        ReportList list = view.getControl("reportlistap");
        return list.getReportModel().getRows().stream()
                .filter(r -> material.equals(r.getString("material")) && org.equals(r.getString("supplyorg")))
                .findFirst().orElseThrow();
    }

    /**
     * compareTo ignores scale, so 24 equals 24.00. A null expectation requires an empty cell, not
     * zero.
     */
    private static void assertQty(String expected, Object actual) {
        if (expected == null) {
            assertNull(actual);
        } else {
            assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
        }
    }

    private FormView importRows(List<Map<String, String>> rows) throws Exception {
        return ImportDialog.run(report, new StockForecastImportPlugin(), PARAMS,
                ImportDialog.workbook(ImportDialog.columns(report), rows));
    }

    @Test
    void importUpdatesMatchedEntriesAndAddsNewOnes() throws Exception {
        // Three rows: DM2/ORG1 updated, DM1/ORG1 new, and DM2/ORG2 carrying a released status in
        // the file.
        FormView dlg = importRows(List.of(
                Map.of("material", "DM2", "supplyorg", "ORG1", "remark", "upd", "w1", "11", "w2", "6", "w3", "7"),
                Map.of("material", "DM1", "supplyorg", "ORG1", "remark", "new", "w1", "1", "w2", "2", "w3", "9"),
                Map.of("material", "DM2", "supplyorg", "ORG2", "releasestatus", "已发布", "w1", "3", "w2", "3", "w3", "3")));

        assertEquals("true", dlg.getReturnedData());
        // On success the dialog closes itself and returns true.
        assertTrue(dlg.isClosed());
        assertEquals(List.of(), dlg.getErrors());

        // The fresh report has 4 rows: the three fixture rows plus the added DM1/ORG1. The
        // released DM2/ORG2 row adds nothing.
        ReportView after = planReport();
        ReportList list = after.getControl("reportlistap");
        // the released row is skipped; one entry added
        assertEquals(4, list.getReportModel().getRowCount());
        // The last fixed column's index is the designed count less the removed columns (20 - 2: the hidden
        // column and the list's "fseq"), so w1, w2 and w3 are imported.
        DynamicObject updated = row(after, "DM2", "ORG1");
        assertEquals("upd", updated.getString("remark"));
        assertEquals("Ann", updated.getString("modifier"));
        assertQty("11", updated.get("w1"));
        assertQty("6", updated.get("w2"));
        assertQty("7", updated.get("w3"));
        // The total is the sum of the weeks: 11 + 6 + 7 = 24.
        assertQty("24", updated.get("totalqty"));
        DynamicObject added = row(after, "DM1", "ORG1");
        assertEquals("new", added.getString("remark"));
        // The import fills in the supply org's name and status A, though the file gave only the
        // org number.
        assertEquals("Plant 1", added.getString("supplyorgname"));
        assertEquals("A", added.getString("releasestatus"));
        assertQty("1", added.get("w1"));
        assertQty("2", added.get("w2"));
        assertQty("9", added.get("w3"));
        // 1 + 2 + 9 = 12.
        assertQty("12", added.get("totalqty"));
        // The report opened before the import still shows the old remark r11.
        assertEquals("r11", row(report, "DM2", "ORG1").getString("remark"));
    }

    @Test
    void aReleasedRowExportedAndImportedBackIsSkipped() throws Exception {
        // the list exported, week 1 of an unreleased row and of the released row changed to 99, imported back;
        // the import refuses blank quantities, so the blank weeks (DM1/ORG2's w2, DM3's) are filled with 0
        List<DynamicObject> shown = ((ReportList) report.getControl("reportlistap")).getReportModel().getRows();
        // A change map is made for every listed row, holding a 0 for each blank week, so the
        // number check passes on all rows.
        Map<Integer, Map<String, String>> changes = new HashMap<>();
        for (int i = 0; i < shown.size(); i++) {
            Map<String, String> cells = new HashMap<>();
            for (String w : List.of("w1", "w2", "w3")) {
                if (shown.get(i).get(w) == null) {
                    cells.put(w, "0");
                }
            }
            changes.put(i, cells);
        }
        // DM2/ORG1 is unreleased and DM1/ORG2 released; both get 99 in week 1.
        changes.get(shown.indexOf(row(report, "DM2", "ORG1"))).put("w1", "99");
        changes.get(shown.indexOf(row(report, "DM1", "ORG2"))).put("w1", "99");
        FormView dlg = ImportDialog.run(report, new StockForecastImportPlugin(), PARAMS, ImportDialog.exported(report, changes));
        assertEquals("true", dlg.getReturnedData());
        ReportView after = planReport();
        assertQty("99", row(after, "DM2", "ORG1").get("w1"));
        // The released row keeps status B, its stored week 1 of 2 and its blank week 2. Both the
        // 99 and the filler 0 are ignored.
        assertEquals("B", row(after, "DM1", "ORG2").getString("releasestatus"));
        assertQty("2", row(after, "DM1", "ORG2").get("w1"));
        assertQty(null, row(after, "DM1", "ORG2").get("w2"));
    }

    @Test
    void nothingUploadedIsRefused() {
        // A null file skips the upload, so OK is pressed with no attachment. The dialog only shows
        // a tip and returns nothing.
        FormView dlg = ImportDialog.run(report, new StockForecastImportPlugin(), PARAMS, null);
        assertEquals(List.of("请先上传文件"), dlg.getTips());
        assertNull(dlg.getReturnedData());
    }

    @Test
    void captionsUnlikeTheReportStopTheImport() throws Exception {
        // A mutable copy, so set can replace column 1 with one keyed material but captioned Item.
        List<ReportColumn> columns = new ArrayList<>(ImportDialog.columns(report));
        ReportColumn renamed = new ReportColumn();
        renamed.setFieldKey("material");
        renamed.setCaption(new LocaleString("Item"));
        columns.set(1, renamed);
        FormView dlg = ImportDialog.run(report, new StockForecastImportPlugin(), PARAMS,
                ImportDialog.workbook(columns, List.of(Map.of("material", "DM1", "supplyorg", "ORG1"))));
        // One header caption unlike the report's is enough to refuse the whole file, with one
        // error and no returned data.
        assertEquals(1, dlg.getErrors().size());
        assertTrue(dlg.getErrors().get(0).contains("引入文件错误，请按引出模板引入。"), dlg.getErrors().get(0));
        assertNull(dlg.getReturnedData());
    }

    @Test
    void oneFailingRowIsShownInline() throws Exception {
        FormView dlg = importRows(List.of(Map.of("material", "DMX", "supplyorg", "ORG1", "w1", "1", "w2", "1", "w3", "1")));
        // With a single failing row, the message appears directly among the dialog errors and
        // btn_view stays hidden.
        assertEquals(List.of("第4行：物料编码\"DMX\"不存在或为不可用、非已审核状态。"), dlg.getErrors());
        assertFalse(dlg.isVisible("btn_view"));
        // Still the three fixture rows: nothing was stored.
        assertEquals(3, ((ReportList) planReport().getControl("reportlistap")).getReportModel().getRowCount());
    }

    @Test
    void severalFailingRowsGoToAnErrorWorkbook() throws Exception {
        // a blank quantity cell fails the number check too, so every row fills w1 to w3
        FormView dlg = importRows(List.of(
                Map.of("supplyorg", "ORG1", "w1", "0", "w2", "0", "w3", "1"),
                Map.of("material", "DM1", "supplyorg", "ORG1", "w1", "0", "w2", "0", "w3", "-1"),
                Map.of("material", "DM1", "supplyorg", "ORG2", "w1", "0", "w2", "0", "w3", "abc"),
                Map.of("material", "DM2", "supplyorg", "ORG2", "w1", "0", "w2", "0", "w3", "123456789012345678901"),
                Map.of("material", "DM3", "supplyorg", "ORG2", "w1", "0", "w2", "0", "w3", "1"),
                Map.of("material", "DM2", "supplyorg", "ORGX", "w1", "0", "w2", "0", "w3", "1"),
                Map.of("material", "DM1", "supplyorg", "ORG1", "w1", "0", "w2", "0", "w3", "1"),
                Map.of("material", "DM1", "supplyorg", "ORG1", "w1", "0", "w2", "0", "w3", "2")));

        // With several failing rows, the dialog gives one tip and offers the error workbook
        // through btn_view.
        assertEquals(List.of("引入失败，点击查看详情查询错误日志"), dlg.getTips());
        assertTrue(dlg.isVisible("btn_view"));
        // DM1/ORG1 occurs at rows 5, 10 and 11. The first occurrence lists the later two, followed
        // by its own negative week 3 error, and rows 10 and 11 get no line of their own.
        assertEquals(List.of("错误原因",
                "第4行：物料编码：数据未填写。",
                "第5行：与文件内数据重复行号为[10,11]\nWeek 3：数据不能小于0。",
                "第6行：Week 3：数据类型错误。",
                "第7行：Week 3：数据不能超过30位，整数位不能超过20位。",
                "第8行：物料编码\"DM3\"不存在或为不可用、非已审核状态。",
                "第9行：供应组织编码\"ORGX\"不存在或为不可用、非已审核状态。"), ImportDialog.errorWorkbook(dlg));
        // Viewing the error workbook hides btn_view again.
        assertFalse(dlg.isVisible("btn_view"));
        assertEquals("r11", row(planReport(), "DM2", "ORG1").getString("remark"));
    }
}
