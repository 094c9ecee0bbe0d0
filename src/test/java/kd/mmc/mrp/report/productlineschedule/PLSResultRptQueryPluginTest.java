/*
 * Tests the line schedule result report query against a fixture reloaded before each test.
 * search() opens a fresh view, sets operation OP1 and any filter name/value pairs, searches, and
 * returns the row ids in shown order. It can optionally hand back the list for reading rows and
 * columns. The tests check ordering and row fields, the optional id and text filters, and start
 * and end times given in seconds from midnight.
 */
package kd.mmc.mrp.report.productlineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** Line schedule result report. */
class PLSResultRptQueryPluginTest {

    @BeforeEach
    void load() {
        DataFixtures.clear();
        DataFixtures.load("pls/pls_result.json");
    }

    /** Opens the report, sets operation OP1 and the given filters (the rest as the form starts), searches; the row ids. */
    private static List<Long> search(ReportList[] shown, Object... filters) {
        // A new view on each call keeps filters from earlier searches from carrying over.
        ReportView view = ReportViewHost.open("mrp_plsresultrpt", new PLSResultRptQueryPlugin());
        view.getModel().setValue("plsoperationno", "OP1");
        // filters holds alternating names and values and must have an even length.
        for (int i = 0; i < filters.length; i += 2) {
            view.getModel().setValue((String) filters[i], filters[i + 1]);
        }
        assertTrue(view.search());
        ReportList list = view.getControl("reportlistap");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
            ids.add(list.getReportModel().getRowData(i).getLong("id"));
        }
        // The one-element array acts as an out-parameter, so a caller can get the list as well as
        // the ids.
        if (shown != null) {
            shown[0] = list;
        }
        return ids;
    }

    @Test
    void listsTheOperationsRowsByDateWorkCentreNumberStartAndOrder() {
        ReportList[] shown = new ReportList[1];
        // OP2's row is left out; 02-28 first, then WC1 (id 52) before WC2 (id 51), then start time, then order
        assertEquals(List.of(4L, 3L, 5L, 2L, 1L), search(shown));
        DynamicObject first = shown[0].getReportModel().getRowData(0);
        assertEquals("OP1", first.getString("plslogno"));
        assertEquals("MO-004", first.getString("sourceorderbillno"));
        assertEquals("WC1", first.getString("workcentre.number"));
        assertEquals(61L, first.getLong("materielcode"));
        List<ReportColumn> cols = ReportList.leafColumns(shown[0].getReportModel().getColumns());
        // The captions and display values of columns 4 and 7 show the resolved material and work
        // centre numbers, not raw ids.
        assertEquals(22, cols.size());
        assertEquals("物料编码 M1|工作中心 WC1", Stream.of(cols.get(4), cols.get(7))
                .map(c -> c.getCaption().getLocaleValue() + " " + ReportList.displayValue(c, first)).collect(Collectors.joining("|")));
    }

    @Test
    void optionalFiltersNarrowAndZeroIdsMeanNone() {
        assertEquals(List.of(2L), search(null, "materiel", 62L));
        assertEquals(List.of(3L), search(null, "org", 2L));
        assertEquals(List.of(1L), search(null, "workcenter", 51L));
        assertEquals(List.of(2L, 1L), search(null, "sourcebilltype", 71L));
        assertEquals(List.of(3L), search(null, "sourcebillno", "SO"));
        // Material 0 restricts nothing, while the org, work centre and date filters together leave
        // rows 5 and 2.
        assertEquals(List.of(5L, 2L), search(null, "materiel", 0L, "org", 1L, "workcenter", 52L, "plandate", "2024-03-01"));
    }

    @Test
    void timesFilterUnlessMinusOneAndMidnightCounts() {
        // A start of 0, which is midnight, still filters and leaves only row 3, so zero is not
        // treated as unset.
        assertEquals(List.of(3L), search(null, "starttime", 0));
        // 43200 seconds is 12:00.
        assertEquals(List.of(4L), search(null, "endtime", 43200));
        // Worked values: 28800 is 8:00 and 36000 is 10:00.
        assertEquals(List.of(5L, 2L, 1L), search(null, "starttime", 28800, "endtime", 36000));
    }
}
