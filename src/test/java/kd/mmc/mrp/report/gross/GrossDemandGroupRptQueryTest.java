/*
 * Checks the grouped gross demand report through GrossDemandRptQueryTest.search, which fills the
 * filters and runs the search. The columns after the first five fixed ones must be one column per
 * month followed by a total. Each material's rows must start with a "合计" total row and go on with
 * one row per requirement source. A second search shows that a later starttime shifts the month
 * window.
 */
package kd.mmc.mrp.report.gross;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.report.ReportList;

/** Gross demand per material, a total row then one row per requirement source. */
class GrossDemandGroupRptQueryTest {

    @BeforeEach
    void data() {
        DataFixtures.clear();
        DataFixtures.load("gross/gross_demand.json");
    }

    @Test
    void monthlyTotalRowFirstThenOneRowPerSource() {
        // The arguments are pegging data 81, starttime "1", endtime "2" and radio "2" (monthly),
        // for materials 8101 and 8102. Two months result, 2024/3 and 2024/4.
        ReportList list = GrossDemandRptQueryTest.search("mrp_grossdemandgrouprpt", new GrossDemandGroupRptQuery(),
                81, "1", "2", "2", 8101L, 8102L);

        List<String> cols = new ArrayList<>();
        List<AbstractReportColumn> all = list.getReportModel().getColumns();
        // The first five columns are the report's fixed ones; only the period and total columns
        // are checked here.
        for (AbstractReportColumn c : all.subList(5, all.size())) {
            cols.add(c.getFieldKey() + "=" + c.getCaption().getLocaleValue());
        }
        assertEquals(List.of("2024/3=2024/3", "2024/4=2024/4", "total=毛需求汇总"), cols);

        // Per material: its rows in list order, each "source|2024/3|2024/4|total".
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (DynamicObject r : list.getReportModel().getRows()) {
            // The LinkedHashMap keeps each material's rows in list order, so get(0) below is the
            // row the report placed first.
            groups.computeIfAbsent(r.getDynamicObject("cmaterial_1").getString("number"), k -> new ArrayList<>())
                    .add(String.join("|", r.getString("requiresource_1"), r.getString("2024/3"), r.getString("2024/4"),
                            r.getString("total")));
        }
        List<String> c1 = groups.get("GD-C1");
        // Each period of the total row is the sum of its source rows: 20 + 15 = 35, 7 + 0 = 7, and
        // 27 + 15 = 42.
        assertEquals("合计|35|7|42", c1.get(0));
        // The order of the source rows is not asserted, so they are sorted before comparing.
        assertEquals(List.of("FC|20|7|27", "SO|15|0|15"), c1.subList(1, 3).stream().sorted().toList());
        // GD-C2's only demand (2024-05-20) lies after the two months: it counts nowhere.
        assertEquals(List.of("合计|0|0|0", "SO|0|0|0"), groups.get("GD-C2"));
        // The order of the materials is not asserted either; only the set of keys matters.
        assertEquals(List.of("GD-C1", "GD-C2"), groups.keySet().stream().sorted().toList());

        // starttime 2 starts one month after 2024/3
        list = GrossDemandRptQueryTest.search("mrp_grossdemandgrouprpt", new GrossDemandGroupRptQuery(), 81, "2", "3", "2", 8101L);
        all = list.getReportModel().getColumns();
        // With starttime 2 and endtime 3, the months are 2024/4 and 2024/5, still followed by
        // total.
        assertEquals(List.of("2024/4", "2024/5", "total"), all.subList(5, all.size()).stream().map(AbstractReportColumn::getFieldKey).toList());
    }
}
