/*
 * Runs the production forecast import end to end. setUp loads the plan and forecast fixtures and
 * searches the production forecast report for plan 41. Each test then builds or exports a workbook
 * from that report's own visible columns and imports it through ImportDialog for calculation P1.
 * Results are checked three ways: the dialog's returned data, errors and error workbook; the rows
 * stored in mrp_rpt_production_datas under record id 5, read by entries(); and the list after a
 * fresh search, read by shown(). Every helper reads the shared report field, so setUp must run
 * before any of them.
 */
package kd.mmc.mrp.report.rpt.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.rpt.ProductionForecastQueryPlugin;

class ProductionForcastImportPluginTest {

    /**
     * The searched report shared by all helpers. Its visible columns fix both the workbook layout
     * the import reads and the layout that shown() reads back.
     */
    private ReportView report;

    @BeforeEach
    void setUp() {
        // Clearing before loading keeps each test's stored forecasts separate from rows written by
        // other tests.
        DataFixtures.clear();
        DataFixtures.load("docplan.json");
        DataFixtures.load("prodfcst.json");
        // Imported rows record this user as modifier. That is why touched entries show 32 in the
        // eighth field while untouched fixture entries show 0.
        RequestContext.get().setCurrUserId(32L);
        // The production forecast report of plan P1: its designed columns, then one quantity column per day.
        report = ReportViewHost.open("mrp_productionfcstrpt", new ProductionForecastQueryPlugin());
        // Plan 41 is the report's plan filter. The search must succeed before columns() and the
        // list rows can be read.
        report.getModel().setValue("head_plan", 41L);
        assertTrue(report.search());
    }

    /**
     * Map keys must be field keys of the report's visible columns. A missing key leaves that cell
     * blank.
     */
    private FormView importRows(List<Map<String, String>> rows) throws Exception {
        return ImportDialog.run(report, new ProductionForcastImportPlugin(), Map.of("calcNo", "P1"),
                ImportDialog.workbook(ImportDialog.columns(report), rows));
    }

    /** Stored values, ordered by offering and key: offering|name|id|org|strategy|operator|status|modifier|remark|key|caption|value. */
    private static List<String> entries() {
        // Fields are aliased a to l, so each query row maps to one pipe-joined line, one per
        // quantity sub-entry: a forecast with three days gives three lines. Sorting by offering,
        // supply org and field key fixes the order the assertions compare. Trailing zeros are
        // stripped, so a stored 8.000 compares as 8.
        return QueryServiceHelper.query("mrp_rpt_production_datas",
                "entryentity.offeringno a, entryentity.offeringname b, entryentity.offeringid c, entryentity.supplyorg.number d,"
                        + " entryentity.demandmodel e, entryentity.operator.number f, entryentity.acqstatus g,"
                        + " entryentity.modifierfield h, entryentity.remark i, entryentity.subentryentity.fieldkey j,"
                        + " entryentity.subentryentity.fieldcaption k, entryentity.subentryentity.fieldvalue l",
                new QFilter[] {new QFilter("id", "=", 5L)}, "entryentity.offeringno,entryentity.supplyorg,entryentity.subentryentity.fieldkey").stream()
                .map(o -> String.join("|", o.getString("a"), o.getString("b"), String.valueOf(o.getLong("c")),
                        o.getString("d"), o.getString("e"), o.getString("f"), o.getString("g"),
                        String.valueOf(o.getLong("h")), o.getString("i"), o.getString("j"),
                        o.getString("k"), o.getBigDecimal("l").stripTrailingZeros().toPlainString()))
                .collect(Collectors.toList());
    }

    /** The listed rows as shown, columns joined by "|". */
    private List<String> shown() {
        // Uses the same column list as the import, so each shown field lines up with a workbook
        // column. Hidden columns and fseq are absent.
        List<ReportColumn> cols = ImportDialog.columns(report);
        return ((ReportList) report.getControl("reportlistap")).getReportModel().getRows().stream()
                .map(r -> cols.stream().map(c -> ReportList.displayValue(c, r)).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    @Test
    void importUpdatesMatchedForecastsAndAddsNewOnes() throws Exception {
        // DM1/ORG2 is already released in storage (status B). Its expected entries keep remark
        // r52, quantities 2 and modifier 0, so the file's new quantities for that row are not
        // applied.
        FormView dlg = importRows(List.of(
                Map.of("offeringno", "DM1", "supplyorg", "ORG1", "demandmodel", "MTS", "operatorno", "U1",
                        "remark", "upd", "q1", "8", "q2", "8", "q3", "4"),
                Map.of("offeringno", "PS1", "supplyorg", "ORG2", "demandmodel", "ATO", "operatorno", "U2",
                        "remark", "new", "q1", "1", "q2", "1", "q3", "2"),
                Map.of("offeringno", "DM2", "supplyorg", "ORG1", "operatorno", "U1", "q1", "0", "q2", "0", "q3", "3"),
                Map.of("offeringno", "DM1", "supplyorg", "ORG2", "acqstatus", "已释放", "q1", "5", "q2", "5", "q3", "5")));

        // A successful import returns the string true and records no errors.
        assertEquals("true", dlg.getReturnedData());
        assertEquals(List.of(), dlg.getErrors());
        // The columns after the designed ones (8, one hidden, with the list's fseq: index 8 - 2 = 6) are the
        // quantities q1 to q3. A product summary gives the offering; else a material of that number does.
        assertEquals(List.of(
                "DM1|Bolt|201|ORG1|MTS|U1|A|32|upd|q1|Day 1|8",
                "DM1|Bolt|201|ORG1|MTS|U1|A|32|upd|q2|Day 2|8",
                "DM1|Bolt|201|ORG1|MTS|U1|A|32|upd|q3|Day 3|4",
                "DM1|Bolt|201|ORG2|MTS|U1|B|0|r52|q1|Day 1|2",
                "DM1|Bolt|201|ORG2|MTS|U1|B|0|r52|q2|Day 2|2",
                "DM1|Bolt|201|ORG2|MTS|U1|B|0|r52|q3|Day 3|2",
                "DM2|Nut|202|ORG1||U1|A|32||q1|Day 1|0",
                "DM2|Nut|202|ORG1||U1|A|32||q2|Day 2|0",
                "DM2|Nut|202|ORG1||U1|A|32||q3|Day 3|3",
                "PS1|Kit|61|ORG2|ATO|U2|A|32|new|q1|Day 1|1",
                "PS1|Kit|61|ORG2|ATO|U2|A|32|new|q2|Day 2|1",
                "PS1|Kit|61|ORG2|ATO|U2|A|32|new|q3|Day 3|2"), entries());
        // a new search of the report shows the imported values
        assertTrue(report.search());
        // Status is stored as a code and shown as text. These lines pair A with 未释放 and B with
        // 已释放.
        assertEquals(List.of("DM1|Bolt|ORG1|MTS|U1|未释放|upd|8|8|4", "DM1|Bolt|ORG2|MTS|U1|已释放|r52|2|2|2",
                "DM2|Nut|ORG1||U1|未释放||0|0|3", "PS1|Kit|ORG2|ATO|U2|未释放|new|1|1|2"), shown());
    }

    @Test
    void aNewRowAndItsQuantitiesGetDistinctIds() throws Exception {
        // One new forecast with three daily quantities gives one entry and three sub-entries.
        importRows(List.of(Map.of("offeringno", "PS1", "supplyorg", "ORG2", "operatorno", "U2", "q1", "1", "q2", "1", "q3", "2")));
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("mrp_rpt_production_datas", "entryentity.id a, entryentity.subentryentity.id b",
                new QFilter[] {new QFilter("entryentity.offeringno", "=", "PS1")}, null)
                .forEach(o -> ids.addAll(List.of(o.getLong("a"), o.getLong("b"))));
        // Four distinct values among the entry id and its three sub-entry ids means no id is
        // shared between them.
        assertEquals(4, ids.size());
    }

    @Test
    void rowErrorsAreReportedPerRow() throws Exception {
        // The title row, the blank row and the captions sit above the data, so the first data row
        // is reported as 第4行. Row r of the list is reported as r + 4.
        FormView dlg = importRows(List.of(
                Map.of("offeringno", "PSX", "supplyorg", "ORG1", "q1", "1", "q2", "1", "q3", "1"),
                Map.of("offeringno", "DM2", "supplyorg", "ORG1", "demandmodel", "XYZ", "operatorno", "U9",
                        "q1", "1", "q2", "1", "q3", "1"),
                Map.of("offeringno", "DM3", "supplyorg", "ORG1", "q1", "1", "q2", "1", "q3", "1"),
                Map.of("supplyorg", "ORG1", "q1", "1", "q2", "1", "q3", "1"),
                Map.of("offeringno", "DM2", "supplyorg", "ORGX", "q1", "-1", "q2", "abc", "q3", "123456789012345678901"),
                Map.of("offeringno", "PS1", "supplyorg", "ORG2", "q1", "1", "q2", "1", "q3", "1"),
                Map.of("offeringno", "PS1", "supplyorg", "ORG2", "q1", "2", "q2", "2", "q3", "2")));

        assertTrue(dlg.isVisible("btn_view"));
        // The first line is the error workbook's header. A row with several faults lists them
        // joined by newlines: day quantity checks first, then reference checks. The last two rows
        // repeat PS1/ORG2, and only the first of them is reported, naming row 10 as its duplicate.
        assertEquals(List.of("错误原因",
                "第4行：offring编码\"PSX\"不存在或为不可用、非已审核状态。",
                "第5行：生产计划员编码\"U9\"不存在或为不可用、非已审核状态。\n制造策略\"XYZ\"错误。",
                "第6行：offring编码\"DM3\"不存在或为不可用、非已审核状态。",
                "第7行：产品编码：数据未填写。",
                "第8行：Day 1：数据不能小于0。\nDay 2：数据类型错误。\nDay 3：数据不能超过30位，整数位不能超过30位。"
                        + "\n供应组织编码\"ORGX\"不存在或为不可用、非已审核状态。",
                "第9行：与文件内数据重复行号为[10]"), ImportDialog.errorWorkbook(dlg));
        // After this failed import, DM1/ORG1 keeps its fixture remark r51, quantities 1 and
        // modifier 0.
        assertEquals(List.of("DM1|Bolt|201|ORG1|MTS|U1|A|0|r51|q1|Day 1|1", "DM1|Bolt|201|ORG1|MTS|U1|A|0|r51|q2|Day 2|1",
                "DM1|Bolt|201|ORG1|MTS|U1|A|0|r51|q3|Day 3|1"), entries().subList(0, 3));
    }

    @Test
    void aPlanWithoutForecastDataIsNotImported() throws Exception {
        // Calculation P9 has no stored forecast data. The import is refused as a whole with one
        // error, not with per-row messages.
        FormView dlg = ImportDialog.run(report, new ProductionForcastImportPlugin(), Map.of("calcNo", "P9"),
                ImportDialog.workbook(ImportDialog.columns(report), List.of(Map.of("offeringno", "DM1", "q3", "1"))));
        assertEquals(1, dlg.getErrors().size());
        // The full error text is passed as the failure message, so a mismatch shows what was
        // actually reported.
        assertTrue(dlg.getErrors().get(0).endsWith("P9:未生成预测数据，不允许引入。"), dlg.getErrors().get(0));
    }

    @Test
    void anExportedRowWithoutPlannerImportedBackUpdatesItsStoredEntry() throws Exception {
        // First imports DM2/ORG1 without an operator, so the list then holds a row with a blank
        // planner.
        importRows(List.of(Map.of("offeringno", "DM2", "supplyorg", "ORG1", "q1", "1", "q2", "1", "q3", "1")));
        // searched, exported, day 1 of that row and of the released DM1/ORG2 changed to 7, imported back
        assertTrue(report.search());
        List<DynamicObject> rows = ((ReportList) report.getControl("reportlistap")).getReportModel().getRows();
        Map<Integer, Map<String, String>> changes = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            // Keys are list positions, which exported() maps to spreadsheet row index + 3. Status
            // code B picks the released DM1/ORG2 row.
            if ("DM2".equals(rows.get(i).getString("offeringno")) || "B".equals(rows.get(i).getString("acqstatus"))) {
                changes.put(i, Map.of("q1", "7"));
            }
        }
        // Exactly two rows are changed: the DM2 row and the released row.
        assertEquals(2, changes.size());
        FormView dlg = ImportDialog.run(report, new ProductionForcastImportPlugin(), Map.of("calcNo", "P1"),
                ImportDialog.exported(report, changes));
        assertEquals("true", dlg.getReturnedData());
        // a new search: the row updated, not duplicated; the released row unchanged
        assertTrue(report.search());
        // DM2 still appears once, with 7 on day 1, so the blank-planner row matched its stored
        // entry instead of being added again. The released DM1/ORG2 row still shows 2.
        assertEquals(List.of("DM1|Bolt|ORG1|MTS|U1|未释放|r51|1|1|1", "DM1|Bolt|ORG2|MTS|U1|已释放|r52|2|2|2",
                "DM2|Nut|ORG1|||未释放||7|1|1"), shown());
    }
}
