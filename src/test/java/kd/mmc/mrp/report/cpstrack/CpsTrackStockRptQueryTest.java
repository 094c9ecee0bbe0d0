/*
 * Tests the picking lines the tracking report lists for stock bills. The custom parameter
 * pomentryid or omentryid maps a stock bill entity name to the order entry ids whose picking lines
 * are wanted; stockBills builds that map. Rows come per bill, ordered by material number, with the
 * unissued quantity computed. The tests check which key is used, common filters, head filters and
 * sort.
 */
package kd.mmc.mrp.report.cpstrack;

import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.assertDecimals;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.col;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.open;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.search;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportView;

/** Picking lines of the stock bills named in the custom parameter (CpsTrackStockRptQuery). */
class CpsTrackStockRptQueryTest {

    @Test
    void listsPickingLinesOfEachStockBillWithUnissuedQuantity() {
        ReportView view = open(new CpsTrackStockRptQuery());
        // The map names both entities, so picking lines of production and outsourced orders are
        // listed together.
        view.getQueryParam().getCustomParam().put("pomentryid", stockBills(2011L, 4011L));
        List<DynamicObject> rows = search(view);
        // per bill ordered by material number; PS-002 belongs to another order line
        assertEquals(List.of(9012L, 9011L, 9031L), col(rows, "stockentryid"));
        assertEquals(List.of("pom_mftstock", "pom_mftstock", "om_mftstock"), col(rows, "stock_billname"));
        assertEquals(List.of("M1", "M2", "M1"), col(rows, "stock_materialnumber.number"));
        // The computed unissued quantity can be negative, as for 9012; the filter test below picks
        // exactly that line with "< 0".
        assertDecimals(rows, "stock_unactissueqty", "-2", "6", "5");
        assertDecimals(rows, "stock_cpqty", "0", "0", "0");
        assertEquals(List.of("", "", ""), col(rows, "stock_shortagemark"));
    }

    @Test
    void customParameterKeysFiltersHeadFiltersAndSort() {
        // neither key: nothing to list
        assertEquals("", ids(search(open(new CpsTrackStockRptQuery()))));

        ReportView view = open(new CpsTrackStockRptQuery());
        view.getQueryParam().getCustomParam().put("omentryid", stockBills(null, 4011L));
        assertEquals("9031", ids(search(view)));

        // pomentryid wins over omentryid
        view = open(new CpsTrackStockRptQuery());
        view.getQueryParam().getCustomParam().put("pomentryid", stockBills(2021L, null));
        view.getQueryParam().getCustomParam().put("omentryid", stockBills(null, 4011L));
        // Only 9021 appears: under the pomentryid key the om_mftstock entry is not used, so 9031
        // is missing.
        assertEquals("9021", ids(search(view)));

        view = open(new CpsTrackStockRptQuery());
        view.getQueryParam().getCustomParam().put("pomentryid", stockBills(2011L, null));
        view.getQueryParam().getFilter().getQFilters().add(new QFilter("stock_unactissueqty", "<", 0));
        view.getQueryParam().getFilter().getQFilters().add(new QFilter("stock_billno", "=", "PS-001"));
        // Both filters apply: PS-001 holds 9011 and 9012, and only 9012 is below zero.
        assertEquals("9012", ids(search(view)));

        view = open(new CpsTrackStockRptQuery());
        view.getQueryParam().getCustomParam().put("pomentryid", stockBills(2011L, 4011L));
        view.getQueryParam().getFilter().getHeadFilters().add(new QFilter("stock_warehouseid", "=", "WH1"));
        view.getQueryParam().setSortInfo("stock_unactissueqty desc");
        // The warehouse head filter takes the display name and leaves out 9012. Descending
        // unissued quantity then puts 9011 (6) before 9031 (5).
        assertEquals("9011,9031", ids(search(view)));
    }

    @Test
    void commonStockFilterNarrowsEveryStockBill() {
        ReportView view = open(new CpsTrackStockRptQuery());
        view.getQueryParam().getCustomParam().put("pomentryid", stockBills(2011L, 4011L));
        view.getQueryParam().getFilter().getQFilters().add(new QFilter("stock_billno", "=", "PS-001"));
        assertEquals("9012,9011", ids(search(view)));
    }

    /**
     * Insertion order keeps pom_mftstock before om_mftstock. A null id leaves its key out, and
     * each id is wrapped in a mutable one-element list.
     */
    private static Map<String, List<Long>> stockBills(Long pomEntry, Long omEntry) {
        Map<String, List<Long>> m = new LinkedHashMap<>();
        if (pomEntry != null) {
            m.put("pom_mftstock", new ArrayList<>(List.of(pomEntry)));
        }
        if (omEntry != null) {
            m.put("om_mftstock", new ArrayList<>(List.of(omEntry)));
        }
        return m;
    }

    private static String ids(List<DynamicObject> rows) {
        return String.join(",", col(rows, "stockentryid").stream().map(String::valueOf).toArray(String[]::new));
    }
}
