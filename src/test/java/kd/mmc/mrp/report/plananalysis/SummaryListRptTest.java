/*
 * Tests the MRP summary list report. Each test reloads the base, log and summary fixtures, opens
 * the view with its query and form plug-ins, ticks material attributes, sets filters and searches.
 * Helpers read the single folded row's four sums as one slash-joined string, and map each column
 * group to its child columns, so a test can check both the figures and the dynamic column layout.
 * Refused searches, the hyperlink to the detail report, an extension that adds a query condition,
 * and picker filters with range auto-fill are also covered. POINT ties the extension test to the
 * cleanup that runs after each test.
 */
package kd.mmc.mrp.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IgetCustomFilter;

/** MRP summary list (form plug-in and query). */
class SummaryListRptTest {
    /**
     * Extension point under which IgetCustomFilter plug-ins are registered; it is used both by the
     * extension test and by unregister().
     */
    private static final String POINT = "MRP_SUMMARYLIST_RPT_QFILTER";
    private ReportView view;

    @BeforeEach
    void open() {
        DataFixtures.clear();
        DataFixtures.load("base.json");
        DataFixtures.load("plananalysis/logs.json");
        DataFixtures.load("plananalysis/summarylist.json");
        view = ReportViewHost.open("mrp_summarylist_rpt", new SummaryListRptQuery(), new SummaryListRptPlugin());
    }

    @AfterEach
    void unregister() {
        // Without this cleanup, a filter registered by one test would keep narrowing the searches
        // of every later test.
        PluginProxy.clear(POINT);
    }

    private ReportList list() {
        return view.getControl("reportlistap");
    }

    /** The only row's sums: require/supply/gen/useqty, as plain numbers. */
    private String sums() {
        // Fails unless the search folded everything into exactly one row, so sums() suits only
        // searches that are expected to fold.
        assertEquals(1, list().getReportModel().getRowCount());
        DynamicObject r = list().getReportModel().getRowData(0);
        StringBuilder sb = new StringBuilder();
        for (String k : new String[] {"sumrequire", "sumsupply", "sumgen", "useqty"}) {
            BigDecimal v = r.getBigDecimal(k);
            // A null sum shows as "-"; for example, a row with no supply lines reads "-5/-/3/-2".
            sb.append(sb.length() > 0 ? "/" : "").append(v == null ? "-" : v.stripTrailingZeros().toPlainString());
        }
        return sb.toString();
    }

    private Map<String, List<String>> groups() {
        Map<String, List<String>> out = new TreeMap<>();
        // Only ReportColumnGroup columns are collected, and each child is written as
        // fieldKey:caption; the TreeMap sorts groups by key, so the result does not depend on
        // column order.
        for (AbstractReportColumn c : list().getReportModel().getColumns()) {
            if (c instanceof ReportColumnGroup) {
                List<String> keys = new ArrayList<>();
                ((ReportColumnGroup) c).getChildren().forEach(ch -> keys.add(ch.getFieldKey() + ":" + ch.getCaption().getLocaleValue()));
                out.put(c.getFieldKey(), keys);
            }
        }
        return out;
    }

    /**
     * Ticks each named attribute before searching; values set earlier are left as they are, so
     * later searches in a test keep them.
     */
    private boolean search(String... attrs) {
        for (String a : attrs) {
            view.getModel().setValue(a, true);
        }
        return view.search();
    }

    @Test
    void foldsTheLogsLinesIntoOneRowFillsTheColumnGroupsAndLinksToTheDetail() {
        // Log 2 is chosen when the form opens.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("calclogno")).getPkValue());
        assertTrue(search("fabricatedpart", "purchasedpart"));
        // the hidden empty key texts fold lines 11-14 into one row (16 is skipped: no qty and an exception;
        // 15 has another attribute, 21 another log); 13 is a plan order of this run
        assertEquals("-9/12/3/6", sums());
        DynamicObject row = list().getReportModel().getRowData(0);
        assertEquals(101L, row.getDynamicObject("material").getPkValue());
        assertEquals(7L, row.getDynamicObject("unit").getPkValue());
        // Each group holds a single child with an empty caption.
        assertEquals(Map.of("require", List.of("sumrequire:"), "supply", List.of("sumsupply:"), "thisgen", List.of("sumgen:")), groups());

        // Clicking row 0's material cell opens the detail report, and its custom params carry the
        // log, material id and attribute code so the detail opens already narrowed.
        list().hyperLinkClick("material", 0);
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("mrp_detailedlist_rpt", p.getFormId());
        assertEquals(Map.of("planorg", 0L, "calclogno", 2L, "materialnumber", 101L, "materialattr", "10030"), p.getCustomParams());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
    }

    @Test
    void refusesAMissingLogOrNoTickedAttribute() {
        view.getModel().setValue("calclogno", null);
        // With no log, the search is refused even though an attribute is ticked.
        assertFalse(search("storagepart"));
        view.getModel().setValue("calclogno", 1L);
        view.getModel().setValue("storagepart", false);
        // Here a log is set but no attribute is ticked, which is the second way a search is
        // refused.
        assertFalse(view.search());
        // One tip is added per refused search, in order, and the tips from both searches stay in
        // the list.
        assertEquals(List.of("请填写“计划运算号”。", "请至少勾选一个物料属性。"), view.getTips());
        // Neither refusal reached the query plug-in.
        assertEquals(0, view.getQueryCount());
    }

    @Test
    void eachFilterNarrowsTheSummedLines() {
        view.getModel().setValue("filter_planscope", 81L);
        assertTrue(search("fabricatedpart", "purchasedpart"));
        // Worked sum: useqty -2 = -5 + 3, with no supply sum.
        assertEquals("-5/-/3/-2", sums()); // lines 11 (demand scope) and 13 (supply scope); no supply columns

        view.getModel().setValue("filter_planscope", null);
        view.getModel().setValue("filter_org", 200L);
        // The attributes ticked earlier are still set, so only the org filter changes.
        assertTrue(view.search());
        assertEquals("-/8/-/8", sums()); // line 12 (supply org)

        view.getModel().setValue("filter_org", null);
        view.getModel().setValue("fabricatedpart", false);
        assertTrue(view.search());
        // Sum check: -4 + 4 = 0.
        assertEquals("-4/4/-/0", sums()); // only purchased parts: line 14
        assertEquals(102L, list().getReportModel().getRowData(0).getDynamicObject("material").getPkValue());
        // The thisgen group is still built but has no children when no kept line adds a generated
        // quantity.
        assertEquals(List.of(), groups().get("thisgen"));

        // a registered extension adds its condition
        PluginProxy.register(POINT, (IgetCustomFilter) () -> new QFilter("entryentity.material", "!=", 102L));
        assertTrue(view.search());
        assertEquals(0, list().getReportModel().getRowCount());
    }

    @Test
    void materialOrGroupRangeJoinsTheUnitOnly() {
        // the picked ids go into a condition with a hidden (empty) property and compare text, which names no
        // field and so restricts nothing: the range does not narrow the lines
        view.getModel().setValue("materialbegin", 101L);
        view.getModel().setValue("materialend", 102L);
        assertTrue(search("fabricatedpart", "purchasedpart"));
        // The sums match the unfiltered search, so the range did not drop any line.
        assertEquals("-9/12/3/6", sums());
        view.getModel().setValue("materialstandar", 41L); // read by an empty property name: matches no group detail
        view.getModel().setValue("materialgroupbegin", 52L);
        view.getModel().setValue("materialgroupend", 52L);
        assertTrue(view.search());
        assertEquals("-9/12/3/6", sums());
    }

    @Test
    void pickersAreFilteredAndRangesFillTheOtherEnd() {
        BasedataEdit groupBegin = view.getControl("materialgroupbegin");
        // Opening the group picker before a standard is chosen is cancelled with a tip.
        assertTrue(groupBegin.openF7().isCancel());
        assertEquals(List.of("请先选择物料分类标准。"), view.getTips());
        view.getModel().setValue("materialstandar", 41L);
        ListShowParameter p = (ListShowParameter) groupBegin.openF7().getFormShowParameter();
        // The chosen standard goes to the picker as groupStandard, and its list narrows to groups
        // 51 and 52.
        assertEquals(41L, p.getCustomParam("groupStandard"));
        assertEquals(List.of(51L, 52L), ids("bd_materialgroup", p));

        // Picking only the begin fills the empty end with the same group.
        assertTrue(groupBegin.selectF7(52L));
        assertEquals(52L, ((DynamicObject) view.getModel().getValue("materialgroupend")).getPkValue());
        // A begin that is already filled is left unchanged when the end is picked.
        assertTrue(((BasedataEdit) view.getControl("materialgroupend")).selectF7(51L));
        assertEquals(52L, ((DynamicObject) view.getModel().getValue("materialgroupbegin")).getPkValue());
        // Changing the standard clears both ends of the group range.
        view.getModel().setValue("materialstandar", 42L);
        assertNull(view.getModel().getValue("materialgroupbegin"));
        assertNull(view.getModel().getValue("materialgroupend"));

        // Picking only the material end fills the empty begin with the same material.
        assertTrue(((BasedataEdit) view.getControl("materialend")).selectF7(103L));
        assertEquals(103L, ((DynamicObject) view.getModel().getValue("materialbegin")).getPkValue());

        BeforeF7SelectEvent e = ((BasedataEdit) view.getControl("filter_org")).openF7();
        p = (ListShowParameter) e.getFormShowParameter();
        assertEquals(Boolean.TRUE, p.getCustomParam("isIncludeAllSub"));
        assertEquals(List.of(100L, 200L), ids("bos_org", p));
        assertEquals(List.of(1L, 2L), ids("mrp_caculate_log",
                (ListShowParameter) ((BasedataEdit) view.getControl("calclogno")).openF7().getFormShowParameter()));
    }

    /** The ids the picker would list. */
    static List<Long> ids(String entity, ListShowParameter p) {
        List<Long> ids = new ArrayList<>();
        // Applies the picker's QFilters to the entity with the query ordered by id, so the
        // returned list is in ascending order; it is package-visible and static so
        // SluggishSupplyRptTest can reuse it.
        QueryServiceHelper.query(entity, "id", p.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "id")
                .forEach(o -> ids.add(o.getLong("id")));
        return ids;
    }
}
