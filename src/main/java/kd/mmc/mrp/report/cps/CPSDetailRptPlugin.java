/*
 * Fills the filter panel of the plan-expansion detail report and checks it before a query runs. On
 * a new form, the newest matching calculation log becomes the default filter_log. Before binding,
 * the current organisation is written into filter_requireorg. A query without filter_log is
 * refused, which CPSDetailRptQuery.getQFilter relies on because it reads the log's number without
 * a null check.
 */
package kd.mmc.mrp.report.cps;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划展开明细报表插件
 *
 */
public class CPSDetailRptPlugin extends AbstractReportFormPlugin {


    @Override
    public void afterCreateNewData(EventObject evt) {
        QFilter qf1 = new QFilter("runtype", "=", "B");
        qf1.and("calculatestatus", "=", "A");
        qf1.and("clearstatus", "!=", 'B');
        // Sorting by startdate descending with a limit of one takes only the most recent log whose
        // run type is B, calculation status A and clear status not B. If none matches, filter_log
        // stays empty.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_caculate_log", "id,number",
                new QFilter[]{qf1}, "startdate desc", 1);
        try {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                this.getModel().setValue("filter_log", row.get("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 取当前组织
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        long currOrgId = RequestContext.get().getOrgId();
        this.getModel().setValue("filter_requireorg", currOrgId);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        if (filter.getValue("filter_log") == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写“计划运算号”。", "PEGInfoRptPlugin_4", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

}
