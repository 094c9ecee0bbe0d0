/*
 * Tests the plan expansion result report through the report host. Opening the form fills the log
 * and require-org filters from the loaded fixture, and a search passed a selected upper row (bill
 * id plus entry id) fills the list with one row per material and level. A click on the bill number
 * opens the shortage report with a filter built from that row, and the export operation writes a
 * workbook into the temp file cache. Each test clears the fixtures and sets org 100 on the request
 * context first, then resets the context afterwards.
 */
package kd.mmc.mrp.report.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.ShowType;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** The plan expansion result report: lower list of a selected bill entry, link to the shortage report, export. */
class CPSResultRptTest {
    /**
     * Field keys read per row, in this order, and joined with "|"; llc comes first, so the first
     * character of a joined row is its level as long as levels stay single digits.
     */
    private static final List<String> SHOWN = List.of("llc", "s_material", "s_requireqty", "s_supplyqty", "s_planqty",
            "s_invqty", "s_wayqty", "s_shortageqty", "s_supplydate", "s_unit");

    @BeforeEach
    void setUp() {
        // Without clearing, fixtures of an earlier test would still be there, and the no-log test
        // relies on there being nothing to find.
        DataFixtures.clear();
        // The opened report is expected to default filter_requireorg to this same org, 100.
        RequestContext.get().setOrgId(100L);
    }

    @AfterEach
    void tearDown() {
        // Resets the context so the org set in setUp is not left for later tests.
        RequestContext.set(null);
    }

    /**
     * Hosts the detail query together with the result plugin under the result form id; no search
     * runs until the caller asks for one.
     */
    private static ReportView open() {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId("mrp_cps_resultrpt");
        p.setServiceAppId("mrp");
        return ReportViewHost.open(p, new CPSResultDetailRptQuery(), new CPSResultRptPlugin());
    }

    /**
     * Only the two keys the result report searches on are set; passing this row to search makes it
     * the selected upper entry.
     */
    private static DynamicObject upperRow(String billId, String billEntryId) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("mrp_cps_detailrpt"));
        row.set("e_billid", billId);
        row.set("e_billentryid", billEntryId);
        return row;
    }

    @Test
    void selectedEntryIsTotalledLinkedAndExported() throws Exception {
        DataFixtures.load("cps/resultrpt.json");
        ReportView view = open();
        // Both defaults come from the fixture: without a qualifying log the search is refused, as
        // the last test shows.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("filter_log")).getPkValue());
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("filter_requireorg")).getPkValue());

        assertTrue(view.search(upperRow("500", "501")));
        ReportList list = view.getControl("reportlistap");
        // cols is reused later for the export expectation and changed there by removeIf, so every
        // lookup through it happens before that.
        List<ReportColumn> cols = ReportList.leafColumns(list.getReportModel().getColumns());
        // col throws when a key is missing, so building these strings also checks that every SHOWN
        // column exists.
        List<String> rows = list.getReportModel().getRows().stream()
                .map(r -> SHOWN.stream().map(k -> ReportList.displayValue(col(cols, k), r)).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
        // Log L2, entry 500/501 only, exceptions 101/87 dropped; rows per material and level: PLAN supply is planned,
        // handled supply in stock, the rest in transit; shortage rows plan requirement - |shortage| - supplyqty.
        // Level 0 carries the latest child supply date (02-20); ordered by level.
        assertEquals(List.of("0", "1", "1", "2"), rows.stream().map(r -> r.substring(0, 1)).collect(Collectors.toList()));
        // Compared as a set because the order within one level is not fixed. The numbers hold
        // supply = plan + stock + transit and shortage = supply - requirement, for example M2: 50
        // + 0 + 20 = 70 and 70 - 100 = -30, and M3 at level 1: 15 + 5 + 0 = 20 and 20 - 30 = -10.
        assertEquals(Set.of(
                "0|M1|100|80|40|40|0|-20|2024-02-20|PCS",
                "1|M2|100|70|50|0|20|-30|2024-02-12|PCS",
                "1|M3|30|20|15|5|0|-10|2024-02-20|KG",
                "2|M3|6|6|0|6|0|0|2024-02-03|KG"), new HashSet<>(rows));

        // Row 0 is the level 0 row because rows are ordered by level; s_billno is not in SHOWN but
        // must exist as a link column.
        list.hyperLinkClick("s_billno", 0);
        // The host records the form to be shown instead of displaying it, so the parameter can be
        // inspected.
        ReportShowParameter link = (ReportShowParameter) view.getShownForms().get(0);
        assertEquals("mrp_cps_shortagerpt", link.getFormId());
        assertEquals(ShowType.MainNewTabPage, link.getOpenStyle().getShowType());
        FilterInfo f = link.getQueryParam().getFilter();
        assertEquals(2L, f.getDynamicObject("filter_log").getPkValue());
        assertEquals("SO-1", f.getValue("filter_billno"));
        assertEquals(1, f.getInt("filter_rowno"));
        // "B" selects the layered rows, the mode in which the shortage test keeps the e_level
        // column.
        assertEquals("B", f.getValue("groyptype"));
        // Opened with that parameter, the shortage report searches on what the link gave: that bill row of log L2.
        ReportView shortage = ReportViewHost.open(link, new CPSShortageRptQuery());
        assertTrue(shortage.search());
        ReportList linked = shortage.getControl("reportlistap");
        List<ReportColumn> lcols = ReportList.leafColumns(linked.getReportModel().getColumns());
        // The linked rows repeat the result rows' levels, materials and requirements; SO-2 of the
        // same log is absent because the filter names SO-1.
        assertEquals(Set.of("SO-1|0|M1|100", "SO-1|1|M2|100", "SO-1|1|M3|30", "SO-1|2|M3|6"), linked.getReportModel().getRows().stream()
                .map(r -> Stream.of("e_billno", "e_level", "e_material", "e_requireqty").map(k -> ReportList.displayValue(col(lcols, k), r))
                        .collect(Collectors.joining("|"))).collect(Collectors.toSet()));

        assertTrue(view.invokeOperation("exportexcel"));
        // The download URL is also the key for reading the file and its permission back from the
        // cache.
        String url = view.getDownloads().get(0);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The cached file is tied to the mrp app, the result form and the given id.
        assertEquals(new TempFileCache.Permission("mrp", "mrp_cps_resultrpt", "4730fc9f000004ae"), cache.getPermission(url));
        // the platform's export layout (the forecast imports read it): title, empty row, captions without "fseq", rows
        List<List<String>> expected = new ArrayList<>(List.of(List.of("计划展开结果表"), List.of()));
        // fseq is left out of both the captions and the cell rows of the expectation.
        cols.removeIf(c -> "fseq".equals(c.getFieldKey()));
        expected.add(cols.stream().map(c -> c.getCaption().getLocaleValue()).collect(Collectors.toList()));
        // Each expected cell is the list's display string, so the exported values must match what
        // the screen shows.
        list.getReportModel().getRows().forEach(r ->
                expected.add(cols.stream().map(c -> ReportList.displayValue(c, r)).collect(Collectors.toList())));
        assertEquals(expected, readSheet(cache.getInputStream(url)));
    }

    @Test
    void withoutSelectedEntryTheListIsEmpty() {
        DataFixtures.load("cps/resultrpt.json");
        ReportView view = open();

        // The search still succeeds; only the missing selected entry leaves the list empty.
        assertTrue(view.search());
        assertEquals(0, ((ReportList) view.getControl("reportlistap")).getReportModel().getRowCount());
    }

    @Test
    void withoutQualifyingLogSearchIsRefusedWithTip() {
        // No fixture is loaded, so no log qualifies for the org.
        ReportView view = open();

        assertFalse(view.search(upperRow("500", "501")));
        assertEquals(List.of("请填写“计划运算号”。"), view.getTips());
        // Zero queries shows the refusal happens before any data is read.
        assertEquals(0, view.getQueryCount());
    }

    /**
     * Reads the first sheet as lists of strings. Numeric cells go through BigDecimal without
     * trailing zeros, so 80.0 becomes "80" and matches the display text. POI's iterators only
     * return rows and cells present in the file: a present row without cells gives an empty list,
     * while an absent row is skipped.
     */
    private static List<List<String>> readSheet(InputStream in) throws Exception {
        List<List<String>> out = new ArrayList<>();
        // Closes both the cache stream and the workbook, including when parsing fails.
        try (in; XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (Cell c : row) {
                    cells.add(c.getCellType() == CellType.NUMERIC
                            ? BigDecimal.valueOf(c.getNumericCellValue()).stripTrailingZeros().toPlainString()
                            : c.getStringCellValue());
                }
                out.add(cells);
            }
        }
        return out;
    }

    private static ReportColumn col(List<ReportColumn> cols, String key) {
        // A missing key fails with NoSuchElementException instead of returning null.
        return cols.stream().filter(c -> c.getFieldKey().equals(key)).findFirst().orElseThrow();
    }
}
