/*
 * Opens the report through ReportViewHost with the real query and plugin, then checks the filter
 * defaults, the rows as displayed and the tips. Before each test the fixtures are cleared and the
 * current org is set to 100. The request context is reset afterwards so that org does not leak
 * into other tests.
 */
package kd.mmc.mrp.report.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** The plan expansion detail report opened and searched as a user does. */
class CPSDetailRptTest {
    /**
     * Order of the fields joined by "|" in each expected row string.
     */
    private static final List<String> SHOWN = List.of("e_level", "e_material", "e_requireqty", "e_supplyqty",
            "e_shortageqty", "e_supplydate", "e_supplybilltype", "e_topmaterial", "e_cpsqty", "e_unit", "e_requireorg");

    @BeforeEach
    void setUp() {
        DataFixtures.clear();
        RequestContext.get().setOrgId(100L);
    }

    @AfterEach
    void tearDown() {
        RequestContext.set(null);
    }

    @Test
    void opensOnNewestQualifyingLogAndListsItsRows() {
        DataFixtures.load("cps/detailrpt.json");
        // Opening the view runs the plugin's defaulting before any search.
        ReportView view = ReportViewHost.open("mrp_cps_detailrpt", new CPSDetailRptQuery(), new CPSDetailRptPlugin());

        // Log 2 is picked as the default log.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("filter_log")).getPkValue());
        // The require org defaults to the org set on the request context.
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("filter_requireorg")).getPkValue());
        assertTrue(view.search());

        ReportList list = view.getControl("reportlistap");
        List<ReportColumn> cols = ReportList.leafColumns(list.getReportModel().getColumns());
        // Each row becomes the display values of the SHOWN columns joined by "|", so a blank cell
        // shows as an empty field between two pipes.
        List<String> rows = list.getReportModel().getRows().stream()
                .map(r -> SHOWN.stream().map(k -> ReportList.displayValue(col(cols, k), r)).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
        // Log L2 and org 100 only; the exception-87 detail line is dropped (its later date too); level 0 first,
        // each carrying the newest child supply date and the summed top demand 40 + 60.
        assertEquals(List.of(
                "0|M1|40|40|0|2024-02-20|PO|M1|100|PCS|Org one",
                "0|M1|60|40|-20|2024-02-20|齐套建议计划|M1|100|PCS|Org one",
                "1|M2|80|50|-30|2024-02-05|PO|M1|100|PCS|Org one",
                "1|M3|30|0|-30|2024-02-20||M1|100|KG|Org one"), rows);
        assertTrue(view.getTips().isEmpty());
    }

    @Test
    void withoutQualifyingLogSearchIsRefusedWithTip() {
        // Fixture with no log that the report can default to.
        DataFixtures.load("cps/detailrpt_nolog.json");
        ReportView view = ReportViewHost.open("mrp_cps_detailrpt", new CPSDetailRptQuery(), new CPSDetailRptPlugin());

        // search returns false when the search is refused.
        assertFalse(view.search());
        assertEquals(List.of("请填写“计划运算号”。"), view.getTips());
        // No query runs when the search is refused.
        assertEquals(0, view.getQueryCount());
    }

    /**
     * orElseThrow fails the test when a SHOWN key is not among the leaf columns.
     */
    private static ReportColumn col(List<ReportColumn> cols, String key) {
        return cols.stream().filter(c -> c.getFieldKey().equals(key)).findFirst().orElseThrow();
    }
}
