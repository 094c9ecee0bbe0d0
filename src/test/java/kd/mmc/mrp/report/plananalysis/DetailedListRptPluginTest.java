/*
 * Drives the MRP detailed list form with its query and plugin. open turns a map into custom
 * parameters, which the plugin treats as link parameters: it fills the filters from them and
 * searches only when the required ones are present. rows renders the listed rows as text, and
 * click simulates a hyperlink and returns the form that the click showed. The tests cover the
 * default log, the single tip that names all missing fields, picker filters, the log being cleared
 * when the org changes, and which form each link opens.
 */
package kd.mmc.mrp.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** MRP detailed list form (with its base AbstractMRPRptPlugin). */
class DetailedListRptPluginTest {
    @BeforeEach
    void load() {
        // Clearing first removes rows left by an earlier test before the three fixtures are
        // loaded.
        DataFixtures.clear();
        DataFixtures.load("base.json");
        DataFixtures.load("plananalysis/logs.json");
        DataFixtures.load("plananalysis/detailedlist.json");
    }

    private ReportView open(Map<String, Object> params) {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId("mrp_detailedlist_rpt");
        // Each entry becomes one custom parameter, for example planorg → 100L.
        params.forEach(p::setCustomParam);
        return ReportViewHost.open(p, new DetailedListRptQuery(), new DetailedListRptPlugin());
    }

    private static Object pk(ReportView view, String field) {
        Object v = view.getModel().getValue(field);
        // Basedata fields hold DynamicObjects, so their primary key is taken; plain values such as
        // "10030" are returned as they are.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The listed rows: billtype|billno|source|qty. */
    private static List<String> rows(ReportView view) {
        ReportList list = view.getControl("reportlistap");
        // The quantity is stripped and printed plainly: -9.000 becomes "-9", and 10.00 becomes
        // "10" rather than "1E+1".
        return list.getReportModel().getRows().stream().map(r -> String.join("|", r.getString("billtype"), r.getString("billno"),
                r.getString("source"), r.getBigDecimal("qty").stripTrailingZeros().toPlainString())).collect(Collectors.toList());
    }

    /** Clicks fieldName in the row of that bill no (demand bills stand under source); the form then shown, or null. */
    private static FormShowParameter click(ReportView view, String fieldName, String billno) {
        ReportList list = view.getControl("reportlistap");
        // The count taken before the click means that only a form shown by this click is returned.
        int before = view.getShownForms().size();
        for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
            DynamicObject row = list.getReportModel().getRowData(i);
            // A row matches on either column, so a demand bill is found by its source number.
            // Every matching row is clicked, not only the first.
            if (billno.equals(row.getString("billno")) || billno.equals(row.getString("source"))) {
                list.hyperLinkClick(fieldName, i);
            }
        }
        // Null means the click showed nothing, for example a deleted bill that gives a tip
        // instead.
        return view.getShownForms().size() > before ? view.getShownForms().get(before) : null;
    }

    @Test
    void openedWithLinkParametersFillsAndSearchesThenOpensAnMdsRowAsItsPlanForm() {
        ReportView view = open(Map.of("planorg", 100L, "calclogno", 1L, "materialnumber", 101L, "materialattr", "10030"));
        assertEquals(List.of(100L, 1L, 101L, "10030"),
                List.of(pk(view, "planorg"), pk(view, "calclogno"), pk(view, "materialnumber"), pk(view, "materialattr")));
        // With all four link parameters present, exactly one search runs on open.
        assertEquals(1, view.getQueryCount());
        // LOG-1's lines of material 101, attribute 10030 and org 100: the demand negative, its supply capped at the demand
        assertEquals(List.of("MDS||MDS-1|-9", "采购订单|PO-1||9"), rows(view));

        FormShowParameter p = click(view, "source", "MDS-1");
        assertEquals("mds_mdsplandata", p.getFormId());
        // pkId is passed as a string, not a long.
        assertEquals("451", p.getCustomParam("pkId"));
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
    }

    @Test
    void withoutParametersTheNewestQualifyingLogIsTheDefaultAndNothingIsSearched() {
        ReportView view = open(Map.of());
        // Without link parameters, log 2 becomes the default, and the form stays unsearched.
        assertEquals(2L, pk(view, "calclogno"));
        assertEquals(0, view.getQueryCount());
        // a link without a log number is not searched either
        assertEquals(0, open(Map.of("materialnumber", 101L)).getQueryCount());
    }

    @Test
    void verifyQueryNamesEveryMissingFieldInOneTip() {
        // Zero ids and an empty attribute count as missing. The tip names the log, the material
        // and the attribute but not the org, so a missing org alone does not block the search.
        ReportView view = open(Map.of("planorg", 0L, "calclogno", 0L, "materialnumber", 0L, "materialattr", ""));
        assertEquals(0, view.getQueryCount());
        assertEquals(List.of("请填写“计划运算号”、“物料编码”、“物料属性”。"), view.getTips());
        view.getModel().setValue("calclogno", 2L);
        view.getModel().setValue("materialattr", "10040");
        // With the log and the attribute filled in, the search is still refused, and the new tip
        // names only the material.
        assertFalse(view.search());
        assertEquals("请填写“物料编码”。", view.getTips().get(1));
    }

    @Test
    void logAndOrgPickersAreFilteredAndChangingTheOrgClearsTheLog() {
        ReportView view = open(Map.of());
        BasedataEdit log = view.getControl("calclogno");
        ListShowParameter p = (ListShowParameter) log.openF7().getFormShowParameter();
        // The log picker offers logs 1 and 2.
        assertEquals(List.of(1L, 2L), SummaryListRptTest.ids("mrp_caculate_log", p));
        // The picker is restricted neither to used nor to approved records.
        assertFalse(p.isShowUsed() || p.isShowApproved());

        p = (ListShowParameter) ((BasedataEdit) view.getControl("planorg")).openF7().getFormShowParameter();
        // The org picker includes subordinate orgs.
        assertEquals(Boolean.TRUE, p.getCustomParam("isIncludeAllSub"));
        assertEquals(List.of(100L, 200L), SummaryListRptTest.ids("bos_org", p));

        // Changing the org clears the chosen log and narrows the log picker to that org's logs,
        // which here leaves only log 1.
        view.getModel().setValue("planorg", 100L);
        assertNull(view.getModel().getValue("calclogno"));
        p = (ListShowParameter) log.openF7().getFormShowParameter();
        assertEquals(List.of(1L), SummaryListRptTest.ids("mrp_caculate_log", p));
    }

    @Test
    void billLinksOpenTheBillOrTellItWasDeletedAndMdsRowsFollowTheVersionType() {
        ReportView view = open(Map.of("calclogno", 2L, "materialnumber", 101L, "materialattr", "10030"));
        // a zero quantity line with an exception is left out, as the summary list leaves it out
        assertEquals(List.of("MDS||MDS-2|-3", "采购订单|PO-9||2", "采购订单|PO-1||6", "MDS||MDS-3|-1"), rows(view));
        FormShowParameter p = click(view, "billno", "PO-1");
        assertEquals(List.of("pm_purorderbill", "501"), List.of(p.getFormId(), p.getCustomParam("pkId")));
        // A link to a deleted bill shows no form, only a tip.
        assertNull(click(view, "billno", "PO-9"));
        assertEquals(List.of("采购订单数据已被删除。"), view.getTips());
        // The billtype column is not a link that opens anything.
        assertNull(click(view, "billtype", "PO-1"));

        // MDS rows open the plan data form that matches their version type: forecast for MDS-2 and
        // DPS for MDS-3.
        p = click(view, "source", "MDS-2");
        assertEquals(List.of("mds_forecastplandata", "452"), List.of(p.getFormId(), p.getCustomParam("pkId")));
        p = click(view, "source", "MDS-3");
        assertEquals(List.of("mds_dpsplandata", "453"), List.of(p.getFormId(), p.getCustomParam("pkId")));
    }
}
