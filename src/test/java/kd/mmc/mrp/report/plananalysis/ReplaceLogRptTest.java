/*
 * Tests the replacement log report. Before each test, the form is opened on fresh base, logs and
 * replacelog fixtures, with the view and its list kept in fields. A search lists the log's
 * replacement records, and clicking a row fills two read-only entries with that record's main and
 * requirement materials. The tests check the default log, the panel shown after a search, how
 * selection affects the entries, the filters, and the refusal without a log.
 */
package kd.mmc.mrp.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** Replacement log report. */
class ReplaceLogRptTest {
    /**
     * Both fields are reassigned for every test, so no state carries over between tests.
     */
    private ReportView view;
    private ReportList list;

    @BeforeEach
    void open() {
        DataFixtures.clear();
        DataFixtures.load("base.json");
        DataFixtures.load("plananalysis/logs.json");
        DataFixtures.load("plananalysis/replacelog.json");
        // The query plugin and the form plugin are opened together on the same form.
        view = ReportViewHost.open("mrp_replacelog_rpt", new ReplaceLogRptQueryPlugin(), new ReplaceLogRptPlugin());
        list = view.getControl("reportlistap");
    }

    private List<Long> shownIds() {
        List<Long> ids = new ArrayList<>();
        // The order of the ids is the report's order.
        list.getReportModel().getRows().forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /** An entry's rows as material/qty/unit. */
    private List<String> entry(String name, String material, String qty, String unit) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity(name)) {
            // Each line is material id/qty/unit id, with the quantity stripped: 5.000 gives "5".
            out.add(r.getDynamicObject(material).getPkValue() + "/" + r.getBigDecimal(qty).stripTrailingZeros().toPlainString() + "/"
                    + r.getDynamicObject(unit).getPkValue());
        }
        return out;
    }

    @Test
    void listsTheDefaultLogsReplacementsAndARowClickFillsBothReadOnlyEntries() {
        // Log 2 is filled in as the default on open.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("filter_runlog")).getPkValue());
        // The panel stays hidden until the first search.
        assertFalse(view.isVisible("flexpanelap"));
        assertTrue(view.search());
        assertEquals(List.of(31L, 32L, 33L), shownIds());
        assertTrue(view.isVisible("flexpanelap"));
        DynamicObject first = list.getReportModel().getRowData(0);
        assertEquals(List.of(101L, 102L, "SO-1"),
                List.of(first.getDynamicObject("material").getPkValue(), first.getDynamicObject("repmaterial").getPkValue(), first.getString("sourceno")));

        // Row 1 holds two main lines and one requirement line.
        list.rowClick(1);
        assertEquals(List.of("103/5/8", "101/2/7"), entry("mainentryentity", "entrymaterial", "entryqty", "entryunit"));
        assertEquals(List.of("104/5/8"), entry("reqentryentity", "entryreqmaterial", "entryreqqty", "entryrepunit"));
        // Both entries are shown read-only.
        assertFalse(view.isEnabled("mainentryentity") || view.isEnabled("reqentryentity"));
    }

    @Test
    void aClickKeepsOnlyTheFocusedRowAndNoSelectionOrANewQueryEmptiesTheEntries() {
        assertTrue(view.search());
        // Rows 1 and 0 are selected with row 0 focused. The click then leaves only row 0 selected,
        // and the entries show that row's record.
        list.selectRows(new int[] {1, 0}, 0);
        list.fireRowClick(0);
        assertArrayEquals(new int[] {0}, list.getEntryState().getSelectedRows());
        assertEquals(List.of("101/10/7"), entry("mainentryentity", "entrymaterial", "entryqty", "entryunit"));
        assertEquals(List.of("102/6/7", "104/4/8"), entry("reqentryentity", "entryreqmaterial", "entryreqqty", "entryrepunit"));
        list.rowClick(2); // a record without entries: its query gives one empty line, which replaces the rows
        assertEquals(1, view.getModel().getEntryEntity("reqentryentity").size());
        assertEquals(null, view.getModel().getEntryEntity("reqentryentity").get(0).get("entryreqmaterial"));

        list.rowClick(0);
        // A click on no row empties both entries.
        list.rowClick(-1);
        assertTrue(view.getModel().getEntryEntity("mainentryentity").isEmpty());
        assertTrue(view.getModel().getEntryEntity("reqentryentity").isEmpty());
        list.rowClick(0);
        // A new search also empties entries that a click filled before.
        assertTrue(view.search());
        assertTrue(view.getModel().getEntryEntity("mainentryentity").isEmpty());
        assertTrue(view.getModel().getEntryEntity("reqentryentity").isEmpty());
    }

    @Test
    void filtersByMaterialAndReplacementMaterial() {
        // The filters combine: material 101 gives records 31 and 33, and adding replacement
        // material 104 leaves only 33.
        view.getModel().setValue("filter_material", 101L);
        assertTrue(view.search());
        assertEquals(List.of(31L, 33L), shownIds());
        view.getModel().setValue("filter_repmaterial", 104L);
        assertTrue(view.search());
        assertEquals(List.of(33L), shownIds());
        view.getModel().setValue("filter_material", null);
        // Log 1 holds only record 34.
        view.getModel().setValue("filter_runlog", 1L);
        view.getModel().setValue("filter_repmaterial", null);
        assertTrue(view.search());
        assertEquals(List.of(34L), shownIds());
    }

    @Test
    void withoutALogThereIsATipAndNoQueryAndThePickerListsQualifyingLogs() {
        view.getModel().setValue("filter_runlog", null);
        // Without a log, a tip is shown and no query is run.
        assertFalse(view.search());
        assertEquals(List.of("计划运算号不能为空。"), view.getTips());
        assertEquals(0, view.getQueryCount());
        ListShowParameter p = (ListShowParameter) ((BasedataEdit) view.getControl("filter_runlog")).openF7().getFormShowParameter();
        // The log picker lists logs 1 and 2.
        assertEquals(List.of(1L, 2L), SummaryListRptTest.ids("mrp_caculate_log", p));
    }
}
