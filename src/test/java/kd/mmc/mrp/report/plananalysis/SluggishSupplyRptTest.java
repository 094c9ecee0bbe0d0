/*
 * Tests the sluggish supply report. Before each test it reloads the base, log and sluggish-supply
 * fixtures and opens the report view with its query and form plug-ins. Each shown row is then read
 * back as one compact string for comparison. The tests cover the log chosen when the form opens
 * and the row contents, each filter narrowing both the rows and the per-entry totals, the tip
 * shown when no log is set together with an empty direct query, and the list filters on the log
 * and supply org pickers.
 */
package kd.mmc.mrp.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** Sluggish supply report. */
class SluggishSupplyRptTest {
    /**
     * Replaced by open() before every test, so model values set in one test never reach another.
     */
    private ReportView view;

    @BeforeEach
    void open() {
        // Clearing first keeps rows from an earlier test's fixtures out of the query; base data
        // loads before the logs and the report lines that refer to them.
        DataFixtures.clear();
        DataFixtures.load("base.json");
        DataFixtures.load("plananalysis/logs.json");
        DataFixtures.load("plananalysis/sluggish.json");
        view = ReportViewHost.open("mrp_sluggishsupply_rpt", new SluggishSupplyRptQueryPlugin(), new SluggishSupplyRptPlugin());
    }

    /** Each shown line as supply bill no/entry id/adjust qty/total supply. */
    private List<String> search() {
        // Asserting success first makes a refused search fail here instead of yielding an empty or
        // stale list.
        assertTrue(view.search());
        ReportList list = view.getControl("reportlistap");
        List<String> out = new ArrayList<>();
        for (DynamicObject r : list.getReportModel().getRows()) {
            // Example: bill PO-1, entry 5011, adjust qty 5.00 and total 8 gives "PO-1/5011/5/8";
            // stripTrailingZeros with toPlainString keeps scale and exponent notation out of the
            // comparison.
            out.add(r.getString("supply_billno") + "/" + r.getString("sup_bill_entryId") + "/"
                    + r.getBigDecimal("adjustqty").stripTrailingZeros().toPlainString() + "/"
                    + r.getBigDecimal("total_supply").stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void listsTheLogsSuggestCancelLinesWithTheTotalOfTheirSupplyBillEntry() {
        // The form picks log 2 when it opens, so the search below runs without setting a log.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("filter_operation")).getPkValue());
        // lines 14 and 15 have no supply bill id, 16 is not "建议取消", 21 belongs to another log
        assertEquals(List.of("PO-1/5011/5/8", "PO-1/5011/3/8", "MO-1/7011/4/4", "PO-1/5012/1/1"), search());
        DynamicObject first = ((ReportList) view.getControl("reportlistap")).getReportModel().getRowData(0);
        assertEquals(51L, first.getDynamicObject("product_line").getPkValue());
        assertEquals(7L, first.getDynamicObject("baseunit").getPkValue());
        assertNull(first.get("product_planner"));
        assertNull(first.get("restructuringqty"));
    }

    @Test
    void eachFilterThatIsSetNarrowsTheLinesAndTheTotals() {
        // Each filter is cleared before the next is set, so every assertion measures one filter
        // alone against the four unfiltered rows.
        view.getModel().setValue("filter_material", 112L);
        assertEquals(List.of("MO-1/7011/4/4"), search());
        view.getModel().setValue("filter_material", null);
        view.getModel().setValue("filter_purchasing_planner", 71L);
        assertEquals(List.of("PO-1/5011/5/8", "PO-1/5011/3/8", "PO-1/5012/1/1"), search());
        view.getModel().setValue("filter_purchasing_planner", null);
        view.getModel().setValue("filter_product_line", 56L);
        assertEquals(List.of("MO-1/7011/4/4"), search());
        view.getModel().setValue("filter_product_line", null);
        view.getModel().setValue("filter_supply_type", "工单");
        assertEquals(List.of("MO-1/7011/4/4"), search());
        view.getModel().setValue("filter_supply_type", "");
        view.getModel().setValue("filter_supply_details", "采购");
        assertEquals(List.of("PO-1/5011/5/8", "PO-1/5011/3/8"), search());
        view.getModel().setValue("filter_supply_details", "");
        view.getModel().setValue("filter_supplyplanscope", 81L); // the total covers the kept lines only
        // Compared with the unfiltered result, the 3 line of entry 5011 drops out and its total
        // falls from 8 to 5.
        assertEquals(List.of("PO-1/5011/5/5"), search());
        view.getModel().setValue("filter_supplyplanscope", null);
        // Supply org 100 keeps the same three PO rows as planner 71 and drops MO-1.
        view.getModel().setValue("filter_supplyorg", 100L);
        assertEquals(List.of("PO-1/5011/5/8", "PO-1/5011/3/8", "PO-1/5012/1/1"), search());
    }

    @Test
    void withoutALogTheFormTipsAndTheQueryGivesNoLines() throws Exception {
        // With the log cleared, the form refuses the search and shows a tip rather than querying.
        view.getModel().setValue("filter_operation", null);
        assertFalse(view.search());
        assertEquals(List.of("计划运算号不能为空。"), view.getTips());
        // Calling the query plug-in directly with an empty parameter checks that the query side
        // alone also returns no rows; try-with-resources closes the data set.
        try (DataSet ds = new SluggishSupplyRptQueryPlugin().query(new ReportQueryParam(), null)) {
            assertFalse(ds.hasNext());
        }
    }

    @Test
    void logAndSupplyOrgPickersAreFiltered() {
        // SummaryListRptTest.ids runs the picker's own list filters against the fixtures, so the
        // expected ids are the ones the F7 list would offer.
        ListShowParameter p = (ListShowParameter) ((BasedataEdit) view.getControl("filter_operation")).openF7().getFormShowParameter();
        assertEquals(List.of(1L, 2L), SummaryListRptTest.ids("mrp_caculate_log", p));
        p = (ListShowParameter) ((BasedataEdit) view.getControl("filter_supplyorg")).openF7().getFormShowParameter();
        assertEquals(Boolean.TRUE, p.getCustomParam("isIncludeAllSub"));
        assertEquals(List.of(100L, 200L), SummaryListRptTest.ids("bos_org", p));
    }
}
