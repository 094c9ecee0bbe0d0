package kd.mmc.mrp.report.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** The shortage report, layered or summary, with its filters, head filters and sort. */
class CPSShortageRptTest {
    /**
     * The checks below cut the joined rows by position: six characters ("SO-1|0") in layered mode
     * and four in summary mode. This assumes four-character bill numbers and single-digit levels.
     */
    private static final List<String> SHOWN = List.of("e_billno", "e_level", "e_material", "e_requireqty", "e_supplyqty",
            "e_planqty", "e_invqty", "e_wayqty", "e_shortageqty", "e_supplydate", "e_topmaterial", "e_cpsqty", "e_unit");

    @BeforeEach
    void setUp() {
        DataFixtures.clear();
        // Every test runs on the same fixture: log L2, with lines SO-1 and SO-2.
        DataFixtures.load("cps/resultrpt.json");
    }

    @AfterEach
    void tearDown() {
        RequestContext.set(null);
    }

    /** The report on log L2 and org 100, with the given grouping type. */
    private static ReportView open(String groyptype) {
        // The model is filled directly here, in place of a link's parameter.
        ReportView view = ReportViewHost.open("mrp_cps_shortagerpt", new CPSShortageRptQuery());
        view.getModel().setValue("filter_log", 2L);
        view.getModel().setValue("filter_requireorg", 100L);
        view.getModel().setValue("groyptype", groyptype);
        return view;
    }

    /** Per row, the cells of the given keys (default SHOWN) that the list has, "|"-joined. */
    private static List<String> search(ReportView view, String... keys) {
        assertTrue(view.search());
        ReportList list = view.getControl("reportlistap");
        List<ReportColumn> cols = ReportList.leafColumns(list.getReportModel().getColumns());
        List<String> shown = keys.length > 0 ? List.of(keys) : SHOWN;
        return list.getReportModel().getRows().stream()
                .map(r -> shown.stream().flatMap(k -> cols.stream().filter(c -> c.getFieldKey().equals(k)))
                        .map(c -> ReportList.displayValue(c, r)).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    private static List<String> columnKeys(ReportView view) {
        return ReportList.leafColumns(((ReportList) view.getControl("reportlistap")).getReportModel().getColumns())
                .stream().map(ReportColumn::getFieldKey).collect(Collectors.toList());
    }

    @Test
    void layeredAndSummaryTotals() {
        ReportView layered = open("B");
        List<String> rows = search(layered);
        // Org 100 of log L2, exceptions dropped; per bill line and level: top material M1 with e_cpsqty 40 + 60,
        // level 0 dated by the line's latest child supply (SO-2 has no child: no date). Ordered by line and level.
        assertEquals(List.of("SO-1|0", "SO-1|1", "SO-1|1", "SO-1|2", "SO-2|0"),
                rows.stream().map(r -> r.substring(0, 6)).collect(Collectors.toList()));
        // SO-2 has no supply date, so its date cell is empty and shows as "||".
        assertEquals(Set.of(
                "SO-1|0|M1|100|80|40|40|0|-20|2024-02-20|M1|100|PCS",
                "SO-1|1|M2|100|70|50|0|20|-30|2024-02-12|M1|100|PCS",
                "SO-1|1|M3|30|20|15|5|0|-10|2024-02-20|M1|100|KG",
                "SO-1|2|M3|6|6|0|6|0|0|2024-02-03|M1|100|KG",
                "SO-2|0|M4|5|5|0|5|0|0||M4|5|KG"), new HashSet<>(rows));
        assertTrue(columnKeys(layered).contains("e_level"));

        ReportView summary = open("A");
        rows = search(summary);
        // One row per line and material: M3's levels 1 and 2 add up; the e_level column is gone.
        assertEquals(List.of("SO-1", "SO-1", "SO-1", "SO-2"), rows.stream().map(r -> r.substring(0, 4)).collect(Collectors.toList()));
        // M3 sums its two levels: requirement 30 + 6 = 36, supply 20 + 6 = 26, in stock 5 + 6 =
        // 11, shortage −10 + 0 = −10. It keeps the later date, 02-20.
        assertEquals(Set.of(
                "SO-1|M1|100|80|40|40|0|-20|2024-02-20|M1|100|PCS",
                "SO-1|M2|100|70|50|0|20|-30|2024-02-12|M1|100|PCS",
                "SO-1|M3|36|26|15|11|0|-10|2024-02-20|M1|100|KG",
                "SO-2|M4|5|5|0|5|0|0||M4|5|KG"), new HashSet<>(rows));
        assertFalse(columnKeys(summary).contains("e_level"));
    }

    @Test
    void onlyLackingKeepsNegativeShortage() {
        ReportView view = open("B");
        // Rows whose shortage is zero drop out: SO-1 level-2 M3 and SO-2 M4.
        view.getModel().setValue("onlyshow_lackmaterial", true);

        // a detail row supplied below its demand (M2: 80 wanted, 50 supplied) is lacking too
        assertEquals(List.of("SO-1|0|M1|-20", "SO-1|1|M2|-30", "SO-1|1|M3|-10"), search(view, "e_billno", "e_level", "e_material", "e_shortageqty"));
    }

    /**
     * Adds every filter as a head filter of the layered view. The result is a set, so row order is
     * not checked.
     */
    private static Set<String> withHeadFilter(QFilter... filters) {
        ReportView view = open("B");
        view.getQueryParam().getFilter().getHeadFilters().addAll(List.of(filters));
        return new HashSet<>(search(view, "e_billno", "e_level", "e_material"));
    }

    @Test
    void headFiltersOfEachKind() {
        assertEquals(Set.of("SO-1|1|M2", "SO-1|1|M3", "SO-1|2|M3"), withHeadFilter(new QFilter("e_materialattr", "=", "10040")));
        // Materials by number.
        assertEquals(Set.of("SO-1|1|M3", "SO-1|2|M3"), withHeadFilter(new QFilter("e_material", "=", "M3")));
        // Only SO-2 has M4 as its top material.
        assertEquals(Set.of("SO-2|0|M4"), withHeadFilter(new QFilter("e_topmaterial", "=", "M4")));
        // Dates: "=" is the same day, a range is [start, end).
        assertEquals(Set.of("SO-1|0|M1"), withHeadFilter(new QFilter("e_requiredate", "=", "2024-02-15")));
        // The 02-03 row is kept by the inclusive start; the two 02-20 rows are dropped by the
        // exclusive end.
        assertEquals(Set.of("SO-1|1|M2", "SO-1|2|M3"), withHeadFilter(new QFilter("e_supplydate", ">=", "2024-02-03 00:00:00")
                .and(new QFilter("e_supplydate", "<", "2024-02-20 00:00:00"))));
        // A single bound compares with its date.
        assertEquals(Set.of("SO-1|0|M1", "SO-1|1|M3"), withHeadFilter(new QFilter("e_supplydate", ">", "2024-02-12 00:00:00")));
        // Shortage typed as text compares as a number; several filters all apply.
        assertEquals(Set.of("SO-1|1|M2"), withHeadFilter(new QFilter("e_shortageqty", "=", "-30")));
        // The second filter removes level-2 M3 from the three rows of the first, because its
        // shortage is 0, not below it.
        assertEquals(Set.of("SO-1|1|M2", "SO-1|1|M3"), withHeadFilter(new QFilter("e_materialattr", "=", "10040"), new QFilter("e_shortageqty", "<", "0")));
        // A range bound without a time is refused.
        assertThrows(KDBizException.class, () -> withHeadFilter(new QFilter("e_supplydate", ">=", "2024-02-10")
                .and(new QFilter("e_supplydate", "<", "2024-02-21"))));
    }

    @Test
    void materialFilterWithoutMatchShowsNothing() {
        // No material numbered M9 among the rows' materials: the filter turns into e_topmaterial = 0.
        assertEquals(Set.of(), withHeadFilter(new QFilter("e_material", "=", "M9")));
    }

    @Test
    void sortInfoOrdersTheRows() {
        ReportView view = open("B");
        // The sort key replaces the default line-and-level order: supply 80, 70, 20, 6, 5.
        view.getQueryParam().setSortInfo("e_supplyqty desc");

        assertEquals(List.of("SO-1|0|M1|80", "SO-1|1|M2|70", "SO-1|1|M3|20", "SO-1|2|M3|6", "SO-2|0|M4|5"),
                search(view, "e_billno", "e_level", "e_material", "e_supplyqty"));
    }
}
