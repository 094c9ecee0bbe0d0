/*
 * Opens the supply bill behind a clicked supply bill number in the simulation supply detail
 * report. Clicks on the report list come to hyperLinkClick. It uses the row's supplybillf7.number
 * as the form id and supplybillid as the primary key, checks that the bill still exists, then
 * opens it read-only in a new main tab.
 */
package kd.mmc.mrp.report.simulationplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模拟计算供给明细表
 */
public class SimulationSupplyRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // The key "reportlistap" must match the form's report list; without this listener no click
        // reaches hyperLinkClick.
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("supplybillno".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            // The F7 number is the supply bill's entity; the same value names the entity queried
            // on the next line.
            para.put("formId", e.getRowData().get("supplybillf7.number"));
            DynamicObject obj = QueryServiceHelper.queryOne(e.getRowData().getString("supplybillf7.number"), "id", new QFilter[]{new QFilter("id", "=", Long.valueOf(e.getRowData().getString("supplybillid")))});
            //先判断单据是否删除
            if (obj == null) {
                // The message reuses the SimulationRptPlugin_1 resource, so both reports show the
                // same text, here filled with the supply bill type.
                getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已被删除。", "SimulationRptPlugin_1", "mmc-mrp-report", new Object[0]), e.getRowData().getString("supplybilltype")));
                return;
            }
            // pkId is set only once the bill is known to exist.
            para.put("pkId", obj.getString("id"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            //此处为打开方式。根据实际改变。
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }
}
