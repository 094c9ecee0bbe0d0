/*
 * Base report plugin for MRP analysis forms, handling the plan organization and calculation log
 * fields. On new data it fills in the log with the most recently started matching run. Its F7 hook
 * limits the log list to the chosen organization and the organization list to ids from
 * PlanViewOrgHelper. Changing the organization clears the chosen log, so the two fields stay
 * consistent.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;

public class AbstractMRPRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * The tag is the runtime class's simple name, so each subclass runs its queries under its own
     * name.
     */
    protected final String algoKey = this.getClass().getSimpleName();
    protected static final String PLAN_ORG = "planorg";
    protected static final String CALC_LOG_NO = "calclogno";
    protected static final String MATERIAL_NUMBER = "materialnumber";
    protected static final String MATERIAL_ATTR = "materialattr";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The log must have runtype and calculatestatus equal to "A", must not have clearstatus
        // 'B', and must not be in simulation mode.
        QFilter filter = new QFilter("runtype", QCP.equals, "A");
        filter.and("calculatestatus", QCP.equals, "A");
        filter.and("clearstatus", QCP.not_equals, 'B');
        filter.and("operatmodekey", QCP.not_equals, "mrp_simulation");
        //最近的计算日志编号
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,"mrp_caculate_log","id,number",
                new QFilter[]{filter},"startdate desc",1)) {
            // Sorting by startdate descending with a limit of 1 returns at most one row; when
            // nothing matches, calclogno stays empty.
            if(dataSet.hasNext()){
                Row row = dataSet.next();
                this.getModel().setValue("calclogno", row.get("id"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both fields send their F7 events to this plugin, and beforeF7Select tells them apart by
        // control key.
        BasedataEdit logNo = this.getView().getControl(CALC_LOG_NO);
        logNo.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getView().getControl(PLAN_ORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit base = (BasedataEdit) e.getSource();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (CALC_LOG_NO.equalsIgnoreCase(base.getKey())) {
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            // The capacity of 3 covers two fixed conditions plus the optional organization
            // condition.
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("runtype",QCP.equals,"A"));
            filters.add(new QFilter("calculatestatus",QCP.equals,"A"));

            // With no organization chosen, logs from every creating organization are offered.
            DynamicObject org = (DynamicObject) this.getModel().getValue(PLAN_ORG);
            if (org != null) {
                filters.add(new QFilter("createorg", QCP.equals, org.getPkValue()));
            }
            filterParameter.setQFilters(filters);

            formShowParameter.setShowUsed(false);
            formShowParameter.setShowApproved(false);
        } else if(PLAN_ORG.equalsIgnoreCase(base.getKey())) {
            formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            // The id filter is added to the list's existing filters instead of replacing them.
            QFilter idFilter = new QFilter("id", "in", PlanViewOrgHelper.getOrgIdsByPlanView());
            formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(PLAN_ORG.equals(key)){
            // Any code that sets both fields must set the organization before the log, or this
            // line clears the log again.
            this.getModel().setValue(CALC_LOG_NO, null);
        }
    }
}
