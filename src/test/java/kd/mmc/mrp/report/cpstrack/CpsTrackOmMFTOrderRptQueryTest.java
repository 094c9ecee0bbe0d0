package kd.mmc.mrp.report.cpstrack;

import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.assertDecimals;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.col;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.open;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.search;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportView;

/** Outsourced work orders and outsourced purchase orders of the tracking report (CpsTrackOmMFTOrderRptQuery). */
class CpsTrackOmMFTOrderRptQueryTest {

    @Test
    void mergesOutsourcedWorkAndPurchaseOrdersWithReceivedQuantitiesLateFlagAndPriority() {
        List<DynamicObject> rows = search(open(new CpsTrackOmMFTOrderRptQuery()));
        // 4012 has status C, 8013 is closed
        assertEquals(List.of(4011L, 8011L, 8012L, 8014L), col(rows, "omentryid"));
        // The first row is a work order and the rest are purchase order lines, in id order.
        assertEquals(Arrays.asList("委外工单", "委外采购订单", "委外采购订单", "委外采购订单"), col(rows, "om_billname.name"));
        // the work order takes its quantities from its purchase order line, purchase lines their own
        assertEquals(Arrays.asList("PO-001", null, null, null), col(rows, "om_pmbillno"));
        // Received and unreceived add to 10, 8, 4 and 1 for the four rows.
        assertDecimals(rows, "om_receiveqty", "6", "8", "1", "0");
        assertDecimals(rows, "om_unreceiveqty", "4", "0", "3", "1");
        assertDecimals(rows, "om_uninvqty", "7", "3", "4", "1");
        // late by plan end (work order) or delivery date (purchase order), only while something is open
        assertEquals(List.of("未按时完工", "", "未按时完工", ""), col(rows, "om_excutexception"));
        // 100 is what the rows without a priority of their own show; 8011 has priority 3.
        assertEquals(List.of(100, 3, 100, 100), col(rows, "om_priority"));
        assertEquals(List.of("Supplier A", "Supplier A", "Supplier A", "Supplier A"), col(rows, "om_supplier.name"));
    }

    @Test
    void salesOrderRestrictionAndFiltersOnBothBillKinds() {
        // 4011 and 8011 come from plan order 301 (sales entry 11), 8014 from 302 (entry 12), 8012 from no plan order
        Object[][] cases = {{11L, null, "4011,8011"},
                {null, new QFilter("om_billno", "=", "OP-001"), "8011,8012,8014"},
                {null, new QFilter("om_material.number", "=", "M1").and(new QFilter("om_cpstatus", "=", "X")), "4011,8014"},
                {11L, new QFilter("om_unreceiveqty", ">", 1), "4011"}};
        for (Object[] c : cases) {
            ReportView view = open(new CpsTrackOmMFTOrderRptQuery());
            if (c[0] != null) {
                // Giving smentryid keeps only orders traced through a plan order to that sales
                // entry, so 8012, which has no plan order, never matches it.
                view.getQueryParam().getCustomParam().put("smentryid", new ArrayList<>(List.of((Long) c[0])));
            }
            if (c[1] != null) {
                view.getQueryParam().getFilter().getQFilters().add((QFilter) c[1]);
            }
            List<DynamicObject> rows = search(view);
            // The message names the failing case.
            assertEquals(c[2], String.join(",", col(rows, "omentryid").stream().map(String::valueOf).toArray(String[]::new)),
                    String.valueOf(c[0]) + " " + c[1]);
        }
    }
}
