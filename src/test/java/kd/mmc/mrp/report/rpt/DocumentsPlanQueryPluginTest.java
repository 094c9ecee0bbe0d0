/*
 * Tests the documents plan report query against a fixture reloaded before each test. search()
 * opens a fresh view, lets the caller set fields, head filters or a sort, searches, and returns
 * the shown list. Plan entries become rows carrying plan, material, org and operator fields, and
 * each plan's sub-entry fields become dynamic quantity columns plus a total. The tests cover row
 * values and column setup, the form's filter fields, head filters with several operators including
 * dates, and a sort that replaces the default material order.
 */
package kd.mmc.mrp.report.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

class DocumentsPlanQueryPluginTest {

    @BeforeEach
    void setUp() {
        DataFixtures.clear();
        DataFixtures.load("docplan.json");
    }

    private static ReportList search(Consumer<ReportView> setup) {
        // A new view on each call keeps one case's filters out of the next.
        ReportView view = ReportViewHost.open("mrp_documentsplanrpt", new DocumentsPlanQueryPlugin());
        // setup runs before the search, so it can change the model as well as the query param.
        setup.accept(view);
        assertTrue(view.search());
        return view.getControl("reportlistap");
    }

    private static List<String> materials(ReportList list) {
        // Reduces each row to its material text, in shown order.
        return list.getReportModel().getRows().stream().map(r -> r.getString("material")).collect(Collectors.toList());
    }

    private static void assertQty(String expected, Object actual) {
        if (expected == null) {
            assertNull(actual);
        } else {
            // compareTo ignores scale, so "2" matches 2.000; the cast requires the cell to hold a
            // BigDecimal.
            assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
        }
    }

    @Test
    void planEntriesBecomeRowsWithOneColumnPerSubEntryField() {
        // Restricting to plan 41 keeps the other plan's m1 column out of this layout.
        ReportList list = search(v -> v.getModel().setValue("head_plan", 41L));

        assertEquals(List.of("DM1", "DM2", "DM3"), materials(list));
        DynamicObject dm1 = list.getReportModel().getRowData(0);
        assertEquals("P1", dm1.getString("plannumber"));
        assertEquals("Bolt", dm1.getString("materialname"));
        assertEquals("ORG2", dm1.getString("supplyorg"));
        assertEquals("Plant 2", dm1.getString("supplyorgname"));
        assertEquals("Bob", dm1.getString("operator"));
        assertEquals(12L, dm1.getLong("entryid"));
        // DM1 has no w2 value, which is null rather than zero, and its total 6 = 2 + 4.
        assertQty("2", dm1.get("w1"));
        assertQty(null, dm1.get("w2"));
        assertQty("4", dm1.get("w3"));
        assertQty("6", dm1.get("totalqty"));
        DynamicObject dm2 = list.getReportModel().getRowData(1);
        assertQty("10", dm2.get("w1"));
        assertQty("5", dm2.get("w2"));
        // A stored 0 stays 0, unlike DM1's null w2; the total 15 = 10 + 5 + 0.
        assertQty("0", dm2.get("w3"));
        assertQty("15", dm2.get("totalqty"));
        // an entry without sub-entries: no values, no total
        DynamicObject dm3 = list.getReportModel().getRowData(2);
        assertQty(null, dm3.get("w1"));
        assertQty(null, dm3.get("totalqty"));

        List<ReportColumn> cols = ReportList.leafColumns(list.getReportModel().getColumns());
        List<String> frozen = cols.stream().filter(ReportColumn::isFreeze).map(ReportColumn::getFieldKey)
                .collect(Collectors.toList());
        // Only the identifying columns are frozen; the quantity columns scroll.
        assertEquals(List.of("plannumber", "material", "materialname", "supplyorg", "supplyorgname"), frozen);
        // The dynamic columns come last, after all fixed columns.
        List<ReportColumn> dynamic = cols.subList(cols.size() - 3, cols.size());
        assertEquals(List.of("w1", "w2", "w3"), dynamic.stream().map(ReportColumn::getFieldKey).collect(Collectors.toList()));
        assertEquals(List.of("Week 1", "Week 2", "Week 3"),
                dynamic.stream().map(c -> c.getCaption().getLocaleValue()).collect(Collectors.toList()));
        // isZeroShow is why DM2's stored 0 in w3 is displayed.
        for (ReportColumn c : dynamic) {
            assertEquals("qty", c.getFieldType());
            assertEquals("baseunit", c.getMeasureUnitField());
            assertTrue(c.isZeroShow());
        }
    }

    @Test
    void eachFilterNarrowsTheEntries() throws Exception {
        // Each case gives a field, its value and the expected materials; a null field searches
        // unfiltered, so every plan is included and DM1 appears once per plan that carries it.
        Object[][] cases = {
            {null, null, List.of("DM1", "DM1", "DM2", "DM3")},
            {"head_materiel", 201L, List.of("DM1", "DM1")},
            {"head_modelnum", "X", List.of("DM1", "DM1", "DM3")},
            {"head_supplyorg", 22L, List.of("DM1")},
            {"head_demandmodel", "MTO", List.of("DM1")},
            {"head_operator", 31L, List.of("DM2")},
            {"head_releasestatus", "B", List.of("DM1")},
            {"head_releaseuser", 32L, List.of("DM1")},
            // the whole day: released at 10:30 that day
            {"head_releasetime", "2024-01-05", List.of("DM1")},
            {"head_iscommitment", "1", List.of("DM1")},
        };
        for (Object[] c : cases) {
            ReportList list = search(v -> {
                // Only the case's own field is set; everything else keeps its starting value.
                if (c[0] != null) {
                    v.getModel().setValue((String) c[0], c[1]);
                }
            });
            assertEquals(c[2], materials(list), c[0] + "=" + c[1]);
        }
        // all plans: the dynamic columns of both, in the order met
        List<String> keys = ReportList.leafColumns(search(v -> { }).getReportModel().getColumns()).stream()
                .map(ReportColumn::getFieldKey).collect(Collectors.toList());
        // Plan 41's w columns come first, followed by the other plan's m1.
        assertEquals(List.of("w1", "w2", "w3", "m1"), keys.subList(keys.size() - 4, keys.size()));
    }

    @Test
    void headFiltersOfEachKind() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        List<Object[]> cases = new ArrayList<>();
        // Head filters are added straight to the query param rather than set through form fields.
        cases.add(new Object[] {new QFilter("materialname", "=", "Nut"), List.of("DM2")});
        cases.add(new Object[] {new QFilter("goodprodinvqty", ">", "5"), List.of("DM1")});
        cases.add(new Object[] {new QFilter("w1", ">=", "10"), List.of("DM2")});
        cases.add(new Object[] {new QFilter("remark", "is null", null), List.of("DM1")});
        cases.add(new Object[] {new QFilter("remark", "is not null", null), List.of("DM2", "DM3")});
        // DM1 matches because its w2 is empty and DM3 because it has no sub-entries; DM2 holds 5
        // and does not match.
        cases.add(new Object[] {new QFilter("w2", "is null", null), List.of("DM1", "DM3")});
        cases.add(new Object[] {new QFilter("releasetime", "is not null", null), List.of("DM1")});
        // Matching on a date text covers the whole day, so DM1's release later that day still
        // matches.
        cases.add(new Object[] {new QFilter("releasetime", "=", "2024-01-05"), List.of("DM1")});
        cases.add(new Object[] {new QFilter("releasetime", ">=", f.parse("2024-01-05"))
                .and(new QFilter("releasetime", "<", f.parse("2024-01-06"))), List.of("DM1")});
        // The following day's range matches nothing.
        cases.add(new Object[] {new QFilter("releasetime", ">=", f.parse("2024-01-06"))
                .and(new QFilter("releasetime", "<", f.parse("2024-01-07"))), List.of()});
        cases.add(new Object[] {new QFilter("releasetime", "<", f.parse("2024-01-06")), List.of("DM1")});
        for (Object[] c : cases) {
            ReportList list = search(v -> {
                v.getModel().setValue("head_plan", 41L);
                v.getQueryParam().getFilter().getHeadFilters().add((QFilter) c[0]);
            });
            assertEquals(c[1], materials(list), c[0].toString());
        }
    }

    @Test
    void givenSortReplacesTheDefaultMaterialOrder() {
        ReportList list = search(v -> {
            v.getModel().setValue("head_plan", 41L);
            // A given sort replaces the material order: modelnum descending gives DM2, DM3, DM1.
            v.getQueryParam().setSortInfo("modelnum desc");
        });
        assertEquals(List.of("DM2", "DM3", "DM1"), materials(list));
    }
}
