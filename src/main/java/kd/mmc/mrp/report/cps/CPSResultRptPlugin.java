/*
 * Drives the plan-expansion result summary report form. It defaults filter_log to the newest
 * matching calculation log, sets the current organisation as the requiring-org filter, and refuses
 * queries without a log. Clicking a bill number in the result list opens the kit-shortage report
 * for that bill row in a new tab. The export-excel operation exports the list, grants file
 * permission, then downloads the file.
 */
package kd.mmc.mrp.report.cps;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.FilePermissionUtil;

/**
 * 计划展开结果汇总报表插件
 *
 */
public class CPSResultRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject evt) {
        QFilter qf1 = new QFilter("runtype", "=", "B");
        qf1.and("calculatestatus", "=", "A");
        qf1.and("clearstatus", "!=", 'B');
        // Picks the single most recent log by startdate with run type B, calculation status A and
        // clear status not B. Nothing is set when no log matches.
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

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        long currOrgId = RequestContext.get().getOrgId();
        // Overwrites filter_requireorg with the current request's organisation id before the form
        // binds its data.
        this.getModel().setValue("filter_requireorg", currOrgId);
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, hyperLinkClick is never called for the report list.
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        if (filter.getValue("filter_log") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“计划运算号”。", "PEGInfoRptPlugin_4", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("s_billno".equals(fieldName)) {
            ReportShowParameter parameter = new ReportShowParameter();
            ReportQueryParam param = new ReportQueryParam();
            // The drill-down carries the current log plus the clicked row's bill number and row
            // number. With no row data, both are passed as empty strings.
            param.getFilter().addFilterItem("filter_log", this.getModel().getValue("filter_log"));
            param.getFilter().addFilterItem("filter_billno", evt.getRowData() == null ? "" : evt.getRowData().get("s_billno"));
            param.getFilter().addFilterItem("filter_rowno", evt.getRowData() == null ? "" : evt.getRowData().get("s_billrow"));
            param.getFilter().addFilterItem("groyptype", "B");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("mrp_cps_shortagerpt");
            parameter.setQueryParam(param);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        if ("exportexcel".equals(operateKey)) {
            ReportList ap = (ReportList) this.getControl("reportlistap");
            // The export URL is registered with FilePermissionUtil for this app and the
            // mrp_cps_resultrpt form before the view downloads it.
            String tempUrl = ap.exportExcel();
            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
                    "mrp_cps_resultrpt", "4730fc9f000004ae");
            this.getView().download(tempUrl);
        }
    }
}
