/*
 * Sets up the filter form of the sluggish supply report. A new form presets the run filter to the
 * newest completed, non-simulation plan run, and the run lookup is limited to runs of that kind.
 * The supply-organization lookup is limited to organizations returned by getOrgIdsByPlanView, with
 * the isIncludeAllSub parameter set. A query is refused until a run is chosen.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;

/**
 * 呆滞供应报表插件
 */
public class SluggishSupplyRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final String BILL_CALCDETAIL_HEAD = "mrp_calselected";
    private static final String FILTER_OPERATION = "filter_operation";
    private static final String FILTER_PRODUCT_LINE = "filter_product_line";
    private static final String CACULATELOG = "caculatelog";

    @Override
    public void afterCreateNewData(EventObject e) {

        // 最近一次的计划运算
        QFilter[] filters = {new QFilter("runtype", "=", "A"),// 计划类型
            new QFilter("calculatestatus", "=", "A"),// 运算状态
            new QFilter("clearstatus", "!=", 'B'),// 清空状态
            new QFilter("operatmodekey", "!=", "mrp_simulation")};// 业务类型
                                                                  // 不等于
                                                                  // 模拟运算
        DataSet rows = ORM.create().queryDataSet(getPluginName(), "mrp_caculate_log", "id,number", filters,
            "startdate desc", 1);

        // The query sorts by startdate descending with a limit of one, so the newest matching run
        // becomes the default; when none matches, the field stays empty and verifyQuery blocks the
        // query.
        try {
            if (rows.hasNext()) {
                this.getModel().setValue(FILTER_OPERATION, rows.next().get("id"));
            }
        } finally {
            rows.close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener serves both lookups, and beforeF7Select tells them apart by field key.
        BasedataEdit operationEdit = getControl(FILTER_OPERATION);
        operationEdit.addBeforeF7SelectListener(this);
        BasedataEdit supplyorg = getControl("filter_supplyorg");
        supplyorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit base = (BasedataEdit)e.getSource();
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        if (StringUtils.equalsIgnoreCase(base.getKey(), FILTER_OPERATION)) {
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            // These four conditions match the preset in afterCreateNewData, so the defaulted run
            // is also selectable in the lookup.
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("runtype", "=", "A"));
            filters.add(new QFilter("calculatestatus", "=", "A"));
            filters.add(new QFilter("clearstatus", "!=", 'B'));
            filters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
            filterParameter.setQFilters(filters);
            formShowParameter.setShowUsed(false);
            formShowParameter.setShowApproved(false);
        } else if (StringUtils.equalsIgnoreCase(base.getKey(), "filter_supplyorg")) {
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            QFilter idFilter = new QFilter("id", "in", PlanViewOrgHelper.getOrgIdsByPlanView());
            // The id condition is appended to the lookup's existing filters rather than replacing
            // them, so it narrows whatever the list already applies.
            filterParameter.getQFilters().add(idFilter);
        }
    }

    /**
     * 校验查询条件是否合法
     * 
     * @param queryParam
     *            queryParam
     * @return valid
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Object filterValue = filter.getValue(FILTER_OPERATION);
        // Returning false cancels the query and shows a tip asking for the plan run number.
        if (filterValue == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("计划运算号不能为空。", "SluggishSupplyRptPlugin_1", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return true;
    }
}
