/*
 * Tests the sales order lines of the tracking report. The query lists open lines that are not
 * virtual and computes open quantities, a late flag and a priority. Its filtering is checked three
 * ways: status fields on the model, common QFilters (fields of other tabs dropped, computed
 * columns applied after the query) and head filters. The sort checks use the same rows. Every case
 * opens a fresh view from the shared support.
 */
package kd.mmc.mrp.report.cpstrack;

import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.assertDecimals;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.col;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.date;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.open;
import static kd.mmc.mrp.report.cpstrack.CpsTrackTestSupport.search;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;

/** Sales order lines of the tracking report (CpsTrackRptQuery with CpsTrackRptUtil). */
class CpsTrackRptQueryTest {

    @Test
    void listsOpenNonVirtualLinesWithOpenQuantitiesLateFlagAndPriority() {
        ReportView view = open(new CpsTrackRptQuery());
        List<DynamicObject> rows = search(view);
        // its own form shows the sales order fields only, base data by their display property
        List<ReportColumn> cols = ReportList.leafColumns(view.<ReportList>getControl("reportlistap").getReportModel().getColumns());
        assertEquals(List.of(), cols.stream().skip(1).map(ReportColumn::getFieldKey).filter(k -> !k.startsWith("sm_")).toList());
        // The ninth leaf column is the customer, and its cell shows the base data name instead of
        // an id.
        assertEquals("客户 Customer A", cols.get(8).getCaption().getLocaleValue() + " " + ReportList.displayValue(cols.get(8), rows.get(0)));
        // 14 is closed, 21 belongs to a virtual bill
        assertEquals(List.of(11L, 12L, 13L, 31L), col(rows, "smentryid"));
        assertEquals(List.of("SO-001", "SO-001", "SO-001", "SO-003"), col(rows, "sm_billno"));
        assertDecimals(rows, "sm_undeliqty", "10", "6", "0", "0");
        assertDecimals(rows, "sm_uninvqty", "10", "6", "0", "3");
        // late only when the delivery date has passed and something is not out yet; 11 has delivery
        // collaboration rows, so it is not judged by its delivery date
        assertEquals(Arrays.asList(null, "", "", "未完全出库"), col(rows, "sm_excutexception"));
        // 11 has a priority row of another bill entity only
        assertEquals(List.of(100, 5, 100, 100), col(rows, "sm_priority"));
        assertEquals(List.of("Customer A", "Customer A", "Customer A", "Customer B"), col(rows, "sm_customer.name"));
        assertDecimals(rows.subList(0, 1), "sm_d_planqty", "10");
    }

    @Test
    void shipmentAndOutboundStatusFilters() {
        // Each case gives a shipment status, an outbound status and the expected ids; an empty
        // status applies no restriction. Both together intersect the single results: shipment "2"
        // gives 13 and 31, outbound "1" gives 12 and 31, so only 31 remains.
        String[][] cases = {
                {"", "", "11,12,13,31"},
                {"0", "", "11"}, {"1", "", "12"}, {"2", "", "13,31"},
                {"", "0", "11"}, {"", "1", "12,31"}, {"", "2", "13"},
                {"", "3", "31"}, // partly out and past the delivery date
                {"2", "1", "31"}};
        for (String[] c : cases) {
            ReportView view = open(new CpsTrackRptQuery());
            view.getModel().setValue("sm_shipmentstatus", c[0]);
            view.getModel().setValue("sm_outboundstatus", c[1]);
            // A production order field is set as well, so the check below can see it removed from
            // the filter.
            view.getModel().setValue("pom_cpstatus", "A");
            List<DynamicObject> rows = search(view);
            assertEquals(c[2], ids(rows), "shipment " + c[0] + ", outbound " + c[1]);
            // filter items of other tabs are dropped from the filter
            FilterInfo filter = view.getQueryParam().getFilter();
            assertEquals(0, filter.getFilterItems().stream().filter(i -> !i.getPropName().startsWith("sm_")).count());
        }
    }

    @Test
    void commonFiltersOnOrderFieldsAndOnComputedColumns() {
        ReportView view = open(new CpsTrackRptQuery());
        List<QFilter> filters = view.getQueryParam().getFilter().getQFilters();
        filters.add(new QFilter("sm_material.number", "=", "M1"));
        filters.add(new QFilter("pom_billno", "=", "MO-001"));
        // Only the material filter narrows the rows; the production order filter has no effect on
        // sales lines.
        assertEquals("11,12", ids(search(view)));
        // The search removes the other tab's filter from the live list, leaving one.
        assertEquals(1, filters.size());

        // fields the order has not are applied to the computed rows
        view = open(new CpsTrackRptQuery());
        // sm_uninvqty is computed, not stored: 11 (10) and 12 (6) pass, while 31 (3) and 13 (0) do
        // not.
        view.getQueryParam().getFilter().getQFilters().add(new QFilter("sm_uninvqty", ">", 5));
        assertEquals("11,12", ids(search(view)));

        view = open(new CpsTrackRptQuery());
        view.getQueryParam().getFilter().getQFilters()
                .add(new QFilter("sm_excutexception", "in", new ArrayList<>(List.of("未完全出库"))));
        assertEquals("31", ids(search(view)));
    }

    @Test
    void headFiltersAndSort() {
        // Each case holds two head filter slots (null means none) and the expected ids; the
        // filters are added as head filters, not common QFilters.
        Object[][] cases = {
                // basedata by display name; a head filter of another tab is ignored
                {new QFilter("sm_customer", "=", "Customer B"), new QFilter("pom_billno", "=", "MO-9"), "31"},
                {new QFilter("sm_deliverydate", "<", "2020-02-01"), null, "11"},
                {new QFilter("sm_deliverydate", ">=", date("2020-01-01")).and("sm_deliverydate", "<=", "2020-03-01"),
                        null, "11,13"},
                {new QFilter("sm_qty", ">=", "10"), null, "11,12,13"},
                {new QFilter("sm_qty", "=", "ten"), null, "11,12,13,31"}, // not a number: dropped
                {new QFilter("sm_priority", "=", "5"), null, "12"}};
        for (Object[] c : cases) {
            ReportView view = open(new CpsTrackRptQuery());
            for (int i = 0; i < 2; i++) {
                if (c[i] != null) {
                    view.getQueryParam().getFilter().getHeadFilters().add((QFilter) c[i]);
                }
            }
            assertEquals(c[2], ids(search(view)), c[0].toString());
        }
        ReportView bad = open(new CpsTrackRptQuery());
        bad.getQueryParam().getFilter().getHeadFilters().add(new QFilter("sm_deliverydate", "=", "01.02.2020"));
        // A date text in a format the query cannot parse stops the search with a business
        // exception instead of dropping the filter, unlike the non-numeric quantity above.
        assertEquals("日期格式转化异常。", assertThrows(KDBizException.class, bad::search).getMessage());

        ReportView view = open(new CpsTrackRptQuery());
        view.getQueryParam().setSortInfo("sm_uninvqty desc");
        // Sorted on the computed value: 10, 6, 3, 0 gives 11, 12, 31, 13.
        assertEquals("11,12,31,13", ids(search(view)));
        view = open(new CpsTrackRptQuery());
        view.getQueryParam().setSortInfo("pom_billno desc");
        // A sort on another tab's field leaves the default order.
        assertEquals("11,12,13,31", ids(search(view)));
    }

    private static String ids(List<DynamicObject> rows) {
        return String.join(",", col(rows, "smentryid").stream().map(String::valueOf).toArray(String[]::new));
    }
}
