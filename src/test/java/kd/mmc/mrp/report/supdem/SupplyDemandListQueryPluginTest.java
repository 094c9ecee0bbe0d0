/*
 * Drives the supply and demand list report through its form: each test opens the report with the
 * plug-in under test, filters on materials 8801 and 8802 with a range code, runs the search and
 * reads the result. The rendered list is turned into text rows by rows(). One test calls the
 * plug-in's query again to see raw DataSet values, and another inspects the column layout. Range
 * "1" gives both sides, "2" only demand and "3" only supply.
 */
package kd.mmc.mrp.report.supdem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** Configured demand and supply sources, sorted, with a running available quantity per key. */
class SupplyDemandListQueryPluginTest {

    /**
     * Runs before every test, so each search reads the fixture file loaded here and not data left
     * by an earlier test.
     */
    @BeforeEach
    void data() {
        DataFixtures.clear();
        DataFixtures.load("supdem/supdem.json");
    }

    /**
     * Shared by all tests: it sets the material filter to the two fixture ids and the given range
     * code, and fails the test at once if the search is rejected. The view is returned so callers
     * can read its list control or query parameter.
     */
    private static ReportView search(String range) {
        ReportView view = ReportViewHost.open("mrp_supdemlistrpt", new SupplyDemandListQueryPlugin());
        view.getModel().setValue("keymaterial", List.of(8801L, 8802L));
        view.getModel().setValue("range", range);
        assertTrue(view.search());
        return view;
    }

    /** Each row as "material number|date|qty|leftqty|billtag". */
    private static List<String> rows(ReportView view) {
        ReportList list = view.getControl("reportlistap");
        // Only month and day are kept, so expected rows such as "03-05" do not depend on year or
        // time of day.
        SimpleDateFormat f = new SimpleDateFormat("MM-dd");
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : list.getReportModel().getRows()) {
            // stripTrailingZeros alone would print 100 as "1E+2"; toPlainString turns it back into
            // "100", and -30.000 into "-30", so the text does not depend on the stored scale.
            rows.add(String.join("|", r.getDynamicObject("material").getString("number"), f.format(r.getDate("billdate")),
                    r.getBigDecimal("qty").stripTrailingZeros().toPlainString(),
                    r.getBigDecimal("leftqty").stripTrailingZeros().toPlainString(), r.getString("billtag")));
        }
        return rows;
    }

    @Test
    void demandNegativeSupplyPositiveWithRunningAvailableQtyPerKey() {
        ReportView view = search("1");

        // Rows are sorted by material, then date; the running leftqty restarts per material. For
        // SD-M1 it is -30, then -30 + 100 = 70, then 70 - 20 = 50. For SD-M2 it is -5, then -5 + 8
        // = 3.
        assertEquals(List.of(
                "SD-M1|03-01|-30|-30|SO-1_1",
                "SD-M1|03-05|100|70|PO-1_1",
                "SD-M1|03-10|-20|50|SO-2_1",
                "SD-M2|03-01|-5|-5|SO-1_2",
                "SD-M2|03-02|8|3|PO-2_1"), rows(view));
        // Row 0 is the demand SO-1_1 and row 1 the supply PO-1_1, matching the order asserted
        // above.
        ReportList list = view.getControl("reportlistap");
        DynamicObject first = list.getReportModel().getRowData(0);
        DynamicObject supply = list.getReportModel().getRowData(1);
        assertEquals("sm_salorder", first.getString("srctype"));
        assertEquals("pm_purorderbill", supply.getString("srctype"));
        assertEquals("销售订单需求", first.getDynamicObject("config").getString("name"));
        assertEquals("采购订单供应", supply.getDynamicObject("config").getString("name"));
        assertEquals("物料1", first.getString("materialname"));
        // billid is read although the column-layout test below expects it to be hidden; hidden
        // columns still carry their values.
        assertEquals(8851L, first.getLong("billid"));
    }

    @Test
    void rangeTwoGivesOnlyDemandAndThreeOnlySupply() {
        // Without the supply in between, the second SD-M1 demand gives -30 - 20 = -50, not the 50
        // seen with range "1".
        assertEquals(List.of("SD-M1|03-01|-30|-30|SO-1_1", "SD-M1|03-10|-20|-50|SO-2_1", "SD-M2|03-01|-5|-5|SO-1_2"),
                rows(search("2")));
        // Each supply is the only row of its material here, so leftqty equals qty: 100 and 8.
        assertEquals(List.of("SD-M1|03-05|100|100|PO-1_1", "SD-M2|03-02|8|8|PO-2_1"), rows(search("3")));
    }

    @Test
    void fieldsTheModelDoesNotMapAreZeroForKeysElseNull() throws Throwable {
        ReportView view = search("1");
        // The platform calls query again with the same parameter; the raw rows show the defaults.
        try (DataSet ds = new SupplyDemandListQueryPlugin().query(view.getQueryParam(), null)) {
            List<Row> rows = new ArrayList<>();
            ds.forEach(rows::add);
            Row demand = rows.get(0);
            Row supply = rows.get(1);
            // The purchase order model maps neither unit nor track number nor aux property.
            assertNull(supply.get("unit"));
            assertEquals(0L, supply.getLong("tracknumber"));
            assertEquals(0L, supply.getLong("auxproperty"));
            assertEquals(0L, supply.getLong("configuredcode"));
            // The sales order model maps the unit (left empty: 0) but no aux property.
            assertEquals(0L, demand.getLong("unit"));
            assertEquals(0L, demand.getLong("auxproperty"));
        }
    }

    @Test
    void columnsAreItsOwnWithBillKeysHidden() {
        ReportList list = search("3").getControl("reportlistap");
        List<String> keys = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        // Keys and hidden keys are collected separately, so one assertion checks the full order
        // and the other checks which columns are hidden.
        for (AbstractReportColumn c : list.getReportModel().getColumns()) {
            keys.add(c.getFieldKey());
            if (c.isHide()) {
                hidden.add(c.getFieldKey());
            }
        }
        // the list's own row number column first, then the plug-in's columns
        assertEquals(List.of("fseq", "org", "material", "materialname", "configuredcode", "tracknumber", "project", "auxproperty",
                "unit", "billdate", "config", "qty", "leftqty", "parentnumber", "billtag", "srcorg", "billid", "billnumber",
                "billentryseq", "srctype"), keys);
        // Only the four bill reference columns are hidden, in the same order as at the end of the
        // key list. The list's own fseq column is expected to stay visible.
        assertEquals(List.of("billid", "billnumber", "billentryseq", "srctype"), hidden);
    }
}
