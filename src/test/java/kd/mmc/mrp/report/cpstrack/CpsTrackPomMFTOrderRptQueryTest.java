/*
 * Tests the production order lines of the tracking report through the shared helpers, which open
 * the query, search and read columns. The first test checks which lines are listed, their computed
 * quantities, the late flag, the priority and a numeric sort. The second runs a table of cases,
 * each on a fresh view, that combine the sales entry restriction passed in the custom parameter
 * with added QFilters.
 */
package kd.mmc.mrp.report.cpstrack;

import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.assertDecimals;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.col;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.open;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.search;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportView;

/** Production order lines of the tracking report (CpsTrackPomMFTOrderRptQuery). */
class CpsTrackPomMFTOrderRptQueryTest {

    @Test
    void listsWorkOrderLinesWithInboundInOrderUnitsLateFlagAndPriority() {
        List<DynamicObject> rows = search(open(new CpsTrackPomMFTOrderRptQuery()));
        // 2012 has no base quantity, 2013 has status C
        assertEquals(List.of(2011L, 2021L, 2031L), col(rows, "pomentryid"));
        // (4 + 2 + 2) * 10 / 20
        assertDecimals(rows, "pom_inwaqty", "4", "0", "0");
        // Not-inbound and not-reported quantities are computed per line in the same order as the
        // rows: 2011, 2021, 2031.
        assertDecimals(rows, "pom_uninwaqty", "6", "5", "2");
        assertDecimals(rows, "pom_unreportqty", "7", "0", "2");
        // 2021 is past its end but fully reported, 2031 not yet due
        assertEquals(List.of("未按时完工", "", ""), col(rows, "pom_excutexception"));
        // 2021 and 2031 get 100, the same value the sales line test shows for a line without a
        // matching priority row.
        assertEquals(List.of(7, 100, 100), col(rows, "pom_priority"));
        assertDecimals(rows, "pom_cpqty", "0", "0", "0");

        // BOM ids sort as numbers
        ReportView view = open(new CpsTrackPomMFTOrderRptQuery());
        view.getQueryParam().setSortInfo("pom_bomid desc");
        assertEquals(List.of(2021L, 2011L, 2031L), col(search(view), "pomentryid"));
    }

    /**
     * Each case holds a sales entry id or null, a filter or null, and the expected entry ids
     * joined with commas in row order.
     */
    @Test
    void salesOrderRestrictionThroughPlanOrdersAndCommonFilters() {
        // 2011 comes from plan order 301 (sales entry 11), 2031 from 302 (entry 12), 2021 not from a plan order
        Object[][] cases = {{11L, null, "2011"},
                {null, new QFilter("pom_material.number", "=", "M2"), "2021,2031"},
                {null, new QFilter("pom_billno", "=", "MO-002").and(new QFilter("pom_cpstatus", "=", "X")), "2021"},
                {null, new QFilter("pom_uninwaqty", ">", 5), "2011"}};
        for (Object[] c : cases) {
            // A fresh view per case keeps filters and parameters from piling up across cases.
            ReportView view = open(new CpsTrackPomMFTOrderRptQuery());
            if (c[0] != null) {
                // smentryid takes a list of sales entry ids; only lines reached through plan
                // orders from those entries remain.
                view.getQueryParam().getCustomParam().put("smentryid", new ArrayList<>(List.of((Long) c[0])));
            }
            if (c[1] != null) {
                view.getQueryParam().getFilter().getQFilters().add((QFilter) c[1]);
            }
            List<DynamicObject> rows = search(view);
            // The case's id and filter form the failure message, so a failing row of the table can
            // be identified.
            assertEquals(c[2], String.join(",", col(rows, "pomentryid").stream().map(String::valueOf).toArray(String[]::new)),
                    String.valueOf(c[0]) + " " + c[1]);
        }
    }
}
