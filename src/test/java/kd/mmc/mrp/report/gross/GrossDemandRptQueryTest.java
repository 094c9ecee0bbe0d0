package kd.mmc.mrp.report.gross;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** Gross demand per child material and parent, weekly or monthly buckets. */
class GrossDemandRptQueryTest {

    /**
     * Fixed leading cells, read before the period cells of each row.
     */
    private static final String[] CELLS = {"demuser_2", "supuser_2", "pct_1"};

    @BeforeEach
    void data() {
        DataFixtures.clear();
        DataFixtures.load("gross/gross_demand.json");
    }

    /** Opens the report form, fills its filters (pegging data id, materials, periods, "1" weekly) and searches. */
    static ReportList search(String formId, AbstractReportListDataPlugin query, long pegId, String start, String end,
                             String radio, Long... materials) {
        ReportView view = ReportViewHost.open(formId, query);
        view.getModel().setValue("id", pegId);
        // List.of rejects a null element, so every material id passed must be non-null.
        view.getModel().setValue("material", List.of(materials));
        view.getModel().setValue("starttime", start);
        view.getModel().setValue("endtime", end);
        view.getModel().setValue("radiogroupfield", radio);
        // A refused search fails the test here rather than yielding an empty list.
        assertTrue(view.search());
        return view.getControl("reportlistap");
    }

    /** Rows by "child number/parent number"; each as "demuser|supuser|pct|period cells...|total". */
    private static Map<String, String> rows(ReportList list, String... periods) {
        Map<String, String> rows = new HashMap<>();
        for (DynamicObject r : list.getReportModel().getRows()) {
            List<String> cells = new ArrayList<>();
            for (String c : CELLS) {
                cells.add(r.getString(c));
            }
            for (String p : periods) {
                cells.add(r.getString(p));
            }
            cells.add(r.getString("total_1"));
            // Keyed by child/parent pair, so a second row for the same pair would overwrite the
            // first.
            rows.put(r.getDynamicObject("cmaterial_2").getString("number") + "/"
                    + r.getDynamicObject("pmaterial_2").getString("number"), String.join("|", cells));
        }
        return rows;
    }

    private static List<String> addedColumns(ReportList list) {
        List<String> cols = new ArrayList<>();
        List<AbstractReportColumn> all = list.getReportModel().getColumns();
        // The first nine columns are fixed; the rest are pct, the period columns and total, in
        // that order.
        for (AbstractReportColumn c : all.subList(9, all.size())) {
            cols.add(c.getFieldKey() + "=" + c.getCaption().getLocaleValue());
        }
        return cols;
    }

    @Test
    void weeklyBucketsPerParentWithShareOfMaterialTotal() {
        ReportList list = search("mrp_grossdemandrpt", new GrossDemandRptQuery(), 81, "1", "3", "1", 8101L, 8102L);

        // Start: the earliest supply date 2024-03-05 (before the creation time; the undated entry is
        // skipped), three weeks from its Monday.
        assertEquals(List.of("pct_1=占比", "2024/3/4=2024/3/4", "2024/3/11=2024/3/11", "2024/3/18=2024/3/18",
                "total_1=合计"), addedColumns(list));
        // Shares of the material's 35: 15 / 35 = 42.86% and 20 / 35 = 57.14%, two decimals.
        Map<String, String> rows = rows(list, "2024/3/4", "2024/3/11", "2024/3/18");
        // GD-C1's total in the periods is 10 + 5 + 20 = 35 (7 on 2024-04-30 lies outside); Sunday 2024-03-10
        // counts in the week of Monday 2024-03-04; a blank operator does not replace "U1".
        assertEquals(Map.of(
                "GD-C1/GD-P1", "U1||42.86%|15|0|0|15",
                "GD-C1/GD-P2", "|S2|57.14%|0|20|0|20",
                // GD-C2's only demand (2024-05-20) is outside the periods: total zero gives 0%.
                "GD-C2/GD-P1", "||0%|0|0|0|0"), rows);
    }

    @Test
    void startMovesByStartTimeWeeksFromEarlierOfCreationAndSupplyDate() {
        // Pegging 82: created 2024-02-20, supply 2024-03-13; starttime 3 moves the start two weeks to 2024-03-05.
        ReportList list = search("mrp_grossdemandrpt", new GrossDemandRptQuery(), 82, "3", "4", "1", 8101L);

        // Start "3" to end "4" gives two weekly columns, from Monday 2024-03-04.
        assertEquals(List.of("pct_1=占比", "2024/3/4=2024/3/4", "2024/3/11=2024/3/11", "total_1=合计"), addedColumns(list));
        // All 3 falls in the week of 2024-03-11, so that one row holds the whole share.
        assertEquals(Map.of("GD-C1/GD-P1", "||100%|0|3|3"), rows(list, "2024/3/4", "2024/3/11"));

        // Monthly, starttime 2 starts one month later.
        list = search("mrp_grossdemandrpt", new GrossDemandRptQuery(), 82, "2", "3", "2", 8101L);
        // The earlier date lies in February, so one month later the columns begin at 2024/3.
        assertEquals(List.of("pct_1=占比", "2024/3=2024/3", "2024/4=2024/4", "total_1=合计"), addedColumns(list));
    }
}
