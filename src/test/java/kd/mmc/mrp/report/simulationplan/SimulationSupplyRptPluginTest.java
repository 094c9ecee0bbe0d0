package kd.mmc.mrp.report.simulationplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Simulation supply report. */
class SimulationSupplyRptPluginTest {

    private ReportView view;
    private ReportList list;

    @BeforeEach
    void load() {
        DataFixtures.clear();
        DataFixtures.load("simulation/simulation.json");
    }

    /** Searches the supply of material 63's demand: bill 403 entry 4031, or the given requirement source bill no. */
    private List<String> search(String reqsourcebillno) {
        view = ReportViewHost.open("mrp_simulationsupplyrpt", new SimulationSupplyRptQuery(), new SimulationSupplyRptPlugin());
        view.getModel().setValue("runlog", 900L);
        view.getModel().setValue("material", 63L);
        view.getModel().setValue("reqsourcebillno", reqsourcebillno);
        view.getModel().setValue("billid", "403");
        view.getModel().setValue("billentryid", "4031");
        assertTrue(view.search());
        list = view.getControl("reportlistap");
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : list.getReportModel().getRows()) {
            DynamicObject supplier = (DynamicObject) r.get("supplier");
            rows.add(r.getString("supplybillno") + "/" + (supplier == null ? 0 : supplier.getPkValue()) + "/"
                    + ((DynamicObject) r.get("unit")).getPkValue() + "/" + r.getBigDecimal("supplyqty").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    private int rowOf(String supplybillno) {
        for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
            if (supplybillno.equals(list.getReportModel().getRowData(i).getString("supplybillno"))) {
                return i;
            }
        }
        throw new AssertionError("no row " + supplybillno);
    }

    @Test
    void listsTheSupplyOfOneDemandWithSupplierAndUnitAndOpensASupplyBill() {
        // purchase order by bill id (301), purchase application by entry id (302), a missing order gives 0;
        // other entries or bills, a blank supply type, zero demand or supply and other logs are left out
        assertEquals(List.of("PO-1/301/7/4", "PA-1/302/7/2", "PO-GONE/0/7/1"), search(""));

        list.hyperLinkClick("supplybillno", rowOf("PA-1"));
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("pm_purapplybill", p.getFormId());
        assertEquals("601", p.getCustomParam("pkId"));
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
    }

    @Test
    void aRequirementSourceBillNoReplacesTheBillAndEntryFilter() {
        // entry 16 belongs to another entry of bill 403; the outsourcing bill's supplier is found by bill id
        assertEquals(List.of("OS-1/303/7/1"), search("SO-9"));
    }

    @Test
    void aDeletedSupplyBillOnlyGivesATip() {
        search("");
        list.hyperLinkClick("supplybillno", rowOf("PO-GONE"));
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(List.of("采购订单数据已被删除。"), view.getTips());
    }
}
