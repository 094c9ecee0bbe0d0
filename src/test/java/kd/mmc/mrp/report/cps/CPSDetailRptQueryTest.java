/*
 * Runs CPSDetailRptQuery directly on fixture data for calculation log 1 and checks the rows it
 * returns. The tests cover which rows survive, their order, and the entry totals, units, dates and
 * shortages they carry. Each test reloads the fixtures, so no state passes from one test to the
 * next.
 */
package kd.mmc.mrp.report.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CPSDetailRptQueryTest {

    @BeforeEach
    void load() {
        // Clearing first keeps rows of an earlier test out of this one, and base data loads before
        // the report data.
        DataFixtures.clear();
        DataFixtures.load("base.json");
        DataFixtures.load("cps/cps_detail.json");
    }

    private List<Row> query(Long childMaterial) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        // The log filter is always set. The child material filter is added only when a material id
        // is given.
        param.getFilter().addFilterItem("filter_log", BusinessDataServiceHelper.loadSingle(1L, "mrp_caculate_log"));
        if (childMaterial != null) {
            param.getFilter().addFilterItem("filter_childmaterial", BusinessDataServiceHelper.loadSingle(childMaterial, "bd_material"));
        }
        List<Row> rows = new ArrayList<>();
        // Try-with-resources closes the data set after its rows are copied out.
        try (DataSet ds = new CPSDetailRptQuery().query(param, null)) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    /**
     * Identifies a row by entry, level and material, for example "6001/1/102". Two rows can share
     * a key, as the first two expected rows do.
     */
    private static String key(Row r) {
        return r.getString("e_billentryid") + "/" + r.getString("e_level") + "/" + r.getLong("e_material");
    }

    @Test
    void listsDetailAndShortageRowsOfTheLogWithEntryTotals() throws Throwable {
        List<Row> rows = query(null);
        List<String> keys = new ArrayList<>();
        rows.forEach(r -> keys.add(key(r)));
        // log L2 and the exception-101 row (material 103 in detail) are gone; order: bill, entry, level
        assertEquals(List.of("6001/0/101", "6001/0/101", "6001/1/102", "6001/1/103", "6002/0/104"), keys);
        Timestamp latestChild = Timestamp.valueOf("2024-03-20 00:00:00");
        for (Row r : rows) {
            boolean e1 = "6001".equals(r.getString("e_billentryid"));
            // Each row carries its entry's total, 100 for entry 6001 and 10 for entry 6002,
            // whatever its level.
            assertEquals(0, new BigDecimal(e1 ? 100 : 10).compareTo(r.getBigDecimal("e_cpsqty")), key(r));
            // Materials up to 102 use unit 7, and the others use unit 8.
            assertEquals(r.getLong("e_material") <= 102 ? 7L : 8L, r.getLong("e_unit"), key(r));
        }
        // Both level-0 rows of entry 6001 take the newest child supply date, not a date of their
        // own.
        assertEquals(latestChild, rows.get(0).getDate("e_supplydate"));
        assertEquals(latestChild, rows.get(1).getDate("e_supplydate"));
        assertEquals(Timestamp.valueOf("2024-03-10 00:00:00"), rows.get(2).getDate("e_supplydate"));
        assertNull(rows.get(4).getDate("e_supplydate"), "a level-0 row without dated children loses its date");
        // Row 2 is material 102 at level 1, and row 1 is the second level-0 row of entry 6001.
        assertEquals(0, new BigDecimal(-30).compareTo(rows.get(2).getBigDecimal("e_shortageqty")));
        assertEquals(0, new BigDecimal(-20).compareTo(rows.get(1).getBigDecimal("e_shortageqty")));
    }

    @Test
    void childMaterialFilterKeepsTheEntryTotal() throws Throwable {
        // Filtering on child material 102 leaves only its level-1 row.
        List<Row> rows = query(102L);
        assertEquals(1, rows.size());
        assertEquals("6001/1/102", key(rows.get(0)));
        // The total still covers the whole entry, not only the row that passed the filter.
        assertEquals(0, new BigDecimal(100).compareTo(rows.get(0).getBigDecimal("e_cpsqty")));
        assertEquals(Timestamp.valueOf("2024-03-10 00:00:00"), rows.get(0).getDate("e_supplydate"));
    }
}
