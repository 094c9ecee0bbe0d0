/*
 * Checks the simulation detail report. Each test loads the simulation fixtures, then search()
 * filters by run log 900 and the given material ids. Tests either read the listed rows or click a
 * row's bill number and inspect the view's shown forms and tips. A bill opens in view mode in a
 * new main tab, an MDS row opens the plan form matching its version type, and a deleted bill gives
 * only a tip.
 */
package kd.mmc.mrp.report.simulationplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** Simulation detail report. */
class SimulationRptPluginTest {

    /**
     * Both are replaced by each search(), so rowOf() and click() read the latest search and need
     * one first.
     */
    private ReportView view;
    private ReportList list;

    @BeforeEach
    void load() {
        DataFixtures.clear();
        DataFixtures.load("simulation/simulation.json");
    }

    /**
     * The materials go into the material filter as a list; the search must succeed.
     */
    private void search(Long... materials) {
        view = ReportViewHost.open("mrp_simulationrpt", new SimulationRptQuery(), new SimulationRptPlugin());
        view.getModel().setValue("runlogfilter", 900L);
        view.getModel().setValue("materialfilter", List.of(materials));
        assertTrue(view.search());
        list = view.getControl("reportlistap");
    }

    /**
     * Builds material id/type/bill no/quantity/unit id/bill entity/bill id, for example
     * 61/A/PO-1/3/7/pm_purorderbill/501.
     */
    private static String row(DynamicObject r) {
        return ((DynamicObject) r.get("material")).getPkValue() + "/" + r.getString("type") + "/" + r.getString("billno") + "/"
                + r.getBigDecimal("qty").stripTrailingZeros().toPlainString() + "/" + ((DynamicObject) r.get("unit")).getPkValue()
                + "/" + r.getString("billentity") + "/" + r.getString("billid");
    }

    /**
     * Finds the first row with that bill no and type. If none matches, it throws an AssertionError
     * naming both.
     */
    private int rowOf(String billno, String type) {
        for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
            DynamicObject r = list.getReportModel().getRowData(i);
            if (billno.equals(r.getString("billno")) && type.equals(r.getString("type"))) {
                return i;
            }
        }
        throw new AssertionError("no row " + billno + " " + type);
    }

    /** Clicks the bill no of that row; the form it opened. */
    private FormShowParameter click(String billno, String type) {
        list.hyperLinkClick("billno", rowOf(billno, type));
        List<FormShowParameter> shown = view.getShownForms();
        // The last shown form is taken as the one this click opened. An empty list gives null,
        // meaning the click opened nothing.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    void listsDemandAndSupplyRowsOfTheChosenMaterialsAndOpensABill() {
        search(61L, 62L);
        List<String> rows = new ArrayList<>();
        list.getReportModel().getRows().forEach(r -> rows.add(row(r)));
        // entry 11 gives both rows, 13 supply only, 12 demand only; material 63 and log LOG-2 are left out
        assertEquals(List.of("61/B/MDS-1/5/7/mds_data/401", "61/A/PO-1/3/7/pm_purorderbill/501",
                "61/A/PA-9/2/7/pm_purapplybill/609", "62/B/MDS-2/4/8/mds_data/402"), rows);

        FormShowParameter p = click("PO-1", "A");
        assertEquals("pm_purorderbill", p.getFormId());
        // The row's bill id 501 is passed as pkId.
        assertEquals("501", p.getCustomParam("pkId"));
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
    }

    @Test
    void aDeletedBillOnlyGivesATip() {
        search(61L);
        // PA-9 is still listed but its bill is gone, so the click opens no form and only tips.
        assertNull(click("PA-9", "A"));
        assertEquals(List.of("采购申请数据已被删除。"), view.getTips());
    }

    @Test
    void mdsDataOpensThePlanFormOfItsVersionType() {
        search(61L, 62L, 63L);
        FormShowParameter p = click("MDS-1", "B");
        assertEquals("mds_mdsplandata", p.getFormId());
        // Here pkId is 451, not the row's bill id 401; each MDS row opens a different plan form
        // with its own id.
        assertEquals("451", p.getCustomParam("pkId"));
        p = click("MDS-2", "B");
        assertEquals("mds_forecastplandata", p.getFormId());
        assertEquals("452", p.getCustomParam("pkId"));
        p = click("MDS-3", "B");
        assertEquals("mds_dpsplandata", p.getFormId());
        assertEquals("453", p.getCustomParam("pkId"));
    }
}
