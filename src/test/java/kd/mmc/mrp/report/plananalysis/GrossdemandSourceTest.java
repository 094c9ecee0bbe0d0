/*
 * Exercises the gross demand source report with its query, form and export plugins, the way a user
 * searches and exports. setUp loads the fixtures and sets current user 7, and tearDown clears the
 * request context. A search stores its filters as JSON under "queryCache" in the page cache, and
 * the export writes an XLSX file to the temp file cache. sheet reads that file back from the
 * download URL. The tests compare the workbook with the list, and check the file permission, the
 * log picker, the refusals, per-user saved layouts and each filter.
 */
package kd.mmc.mrp.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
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
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;
import kd.bos.servicehelper.QueryServiceHelper;

/** The gross demand source report searched and exported to Excel as a user does. */
class GrossdemandSourceTest {
    /**
     * The form id is used both to open the report and in the expected file permission.
     */
    private static final String FORM = "mrp_gdd_sourcerpt";

    @BeforeEach
    void setUp() {
        DataFixtures.clear();
        DataFixtures.load("base.json");
        DataFixtures.load("gddsource/gdd_source.json");
        // The export's saved layout depends on the current user; the layout test switches to user
        // 8 to get a different one.
        RequestContext.get().setCurrUserId(7L);
    }

    @AfterEach
    void tearDown() {
        // Clearing the context keeps this user id from leaking into other tests.
        RequestContext.set(null);
    }

    @Test
    void searchThenExportWritesDefaultWorkbook() throws Exception {
        ReportView view = open();
        // On open, log 2 is filled in as the default.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("caculatelogs")).getPkValue());

        assertTrue(view.search());
        // Only filters that have values are cached: here just the log id, in a one-element JSON
        // list.
        assertEquals("[{\"caculatelogs\":2}]", view.getPageCache().get("queryCache"));
        // Export is run after the search; without a search it is refused.
        assertTrue(view.invokeOperation("export"));

        String url = view.getDownloads().get(0);
        // The list shows what the export writes: same captions, same rows.
        ReportList list = view.getControl("reportlistap");
        // leafColumns flattens grouped headers. subList(1, 13) skips the first leaf and takes the
        // 12 columns that the default export writes, matching the 12 captions below.
        List<ReportColumn> cols = ReportList.leafColumns(list.getReportModel().getColumns()).subList(1, 13);
        List<String> shown = new ArrayList<>();
        shown.add(cols.stream().map(c -> c.getCaption().getLocaleValue()).collect(Collectors.joining("|")));
        for (DynamicObject row : list.getReportModel().getRows()) {
            // displayValue gives each cell as the list shows it, for example aux property names
            // instead of ids.
            shown.add(cols.stream().map(c -> ReportList.displayValue(c, row)).collect(Collectors.joining("|")));
        }
        // The workbook must match the list line for line: the header first, then one line per row.
        assertEquals(sheet(url), shown);
        // The downloaded file is registered under app "mrp", this form and the third value, which
        // is compared as given.
        assertEquals(new TempFileCache.Permission("mrp", FORM, "4730fc9f000004ae"),
                CacheFactory.getCommonCacheFactory().getTempFileCache().getPermission(url));
        // Log MRP-002 only; aux properties by their values' names, several joined with ";".
        assertEquals(List.of(
                "计划运算号|编码|辅助属性|配置号|父项编码|父项辅助属性|父项配置号|需求类型|数量|产品型号|PBOM|编码分类",
                "MRP-002|M102|Red;Large|CFG-1|M101|Blue||A|5|Model A|BOM-1|Castings",
                "MRP-002|M103|||M101|||B|2.5|Model B||",
                "MRP-002|M104|||M102|||A|4|Model B||"), sheet(url));
        // A successful export leaves no tips and clears the loading state.
        assertTrue(view.getTips().isEmpty());
        assertEquals(null, view.getLoading());
    }

    @Test
    void logPickerOffersQualifyingLogsOfEveryOrg() {
        ReportView view = open();
        BasedataEdit edit = view.getControl("caculatelogs");
        ListShowParameter picker = (ListShowParameter) edit.openF7().getFormShowParameter();

        // None of the approved, used or org-isolation restrictions apply, and the use org is 0, so
        // logs of every org are offered.
        assertFalse(picker.isShowApproved() || picker.isShowUsed() || picker.isIsolationOrg());
        assertEquals(0L, picker.getUseOrgId());
        // The picker's own QFilters are applied directly to the log entity to find which numbers
        // it would offer.
        List<String> offered = QueryServiceHelper.query("mrp_caculate_log", "number",
                picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .stream().map(o -> o.getString("number")).sorted().collect(Collectors.toList());
        assertEquals(List.of("MRP-001", "MRP-002"), offered);
    }

    @Test
    void searchWithoutLogAndExportOfEmptyListAreRefused() {
        ReportView view = open();
        // Exporting before any search is refused with a tip.
        assertFalse(view.invokeOperation("export"));
        assertEquals(List.of("没有可以引出的数据，请先查询后再导出"), view.getTips());

        // With the log cleared, the search is refused before any query runs, so nothing is cached
        // and nothing can be downloaded.
        view.getModel().setValue("caculatelogs", null);
        assertFalse(view.search());
        assertEquals("计划运算号不能为空。", view.getTips().get(1));
        assertEquals(0, view.getQueryCount());
        assertEquals(null, view.getPageCache().get("queryCache"));
        assertTrue(view.getDownloads().isEmpty());
    }

    @Test
    void savedLayoutChoosesAndOrdersColumnsOrRefusesWhenAllHidden() throws Exception {
        // The layouts fixture is loaded on top of the fixtures from setUp.
        DataFixtures.load("gddsource/layouts.json");
        ReportView view = open();
        assertTrue(view.search());
        assertTrue(view.invokeOperation("export"));
        // Hidden log column left out; the unknown "ghost" column's caption is overwritten by the next one.
        assertEquals(List.of("数量|物料|父项辅助属性|产品型号", "5|M102|Blue|Model A", "2.5|M103||Model B", "4|M104||Model B"),
                sheet(view.getDownloads().get(0)));

        // User 8's saved layout hides every field.
        RequestContext.get().setCurrUserId(8L);
        // The operation still returns true but reports an error; no second file is written, and
        // the loading state is cleared.
        assertTrue(view.invokeOperation("export"));
        assertEquals(List.of("报表字段全部隐藏时，无法引出。"), view.getErrors());
        assertEquals(1, view.getDownloads().size());
        assertEquals(null, view.getLoading());
    }

    @Test
    void eachCachedFilterNarrowsTheExport() throws Exception {
        // Each case gives a filter field, the value to set, and the material code expected in the
        // second column of the single exported data row.
        Object[][] cases = {
                {"materialcodes", List.of(103L), "M103"},
                {"materialparentcodes", List.of(102L), "M104"},
                {"productmodels", List.of(81L), "M102"},
                {"requirementtypes", "B", "M103"}};
        for (Object[] c : cases) {
            // A fresh view for each case keeps filters from the previous case from narrowing this
            // one.
            ReportView view = open();
            view.getModel().setValue((String) c[0], c[1]);
            assertTrue(view.search());
            // The cached JSON is read back, and its first map must hold the filter value exactly
            // as it was set.
            Map<?, ?> cached = (Map<?, ?>) kd.bos.dataentity.serialization.SerializationUtils
                    .fromJsonStringToList(view.getPageCache().get("queryCache"), Map.class).get(0);
            assertEquals(c[1], cached.get(c[0]));
            assertEquals(1, ((ReportList) view.getControl("reportlistap")).getReportModel().getRowCount(), c[0].toString());
            assertTrue(view.invokeOperation("export"));
            List<String> rows = sheet(view.getDownloads().get(0));
            // The sheet holds the header line plus one data line.
            assertEquals(2, rows.size(), c[0].toString());
            assertEquals(c[2], rows.get(1).split("\\|")[1], c[0].toString());
        }
    }

    private static ReportView open() {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(FORM);
        // The service app id "mrp" is the app that the file permission names.
        p.setServiceAppId("mrp");
        return ReportViewHost.open(p, new GrossdemandSourceRptQuery(), new GrossdemandSourcePlugin(), new GrossdemandSourceExportPlugin());
    }

    /** The workbook behind a download URL, one "|"-joined line per sheet row (cells as shown). */
    private static List<String> sheet(String url) throws Exception {
        List<String> lines = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();
        // try-with-resources closes both the workbook and the stream, even when reading fails.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet s = wb.getSheetAt(0);
            // The width comes from the header row. getLastCellNum is one past the last index, so
            // every line gets the header's column count, and missing trailing cells become "".
            int width = s.getRow(0).getLastCellNum();
            for (Row r : s) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < width; i++) {
                    // DataFormatter returns the text a spreadsheet shows, so a numeric cell of 2.5
                    // reads "2.5".
                    cells.add(r.getCell(i) == null ? "" : fmt.formatCellValue(r.getCell(i)));
                }
                lines.add(String.join("|", cells));
            }
        }
        return lines;
    }

}
