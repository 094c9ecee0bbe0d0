/*
 * Plugin for the MRP detailed-list report. On top of the base field handling, it hides cleared and
 * simulation logs in the log F7. When the caller passes a calclogno parameter, it opens with its
 * fields filled in and searches at once. A query runs only if the log, material number and
 * material attribute are all present. Clicking a billno or source link checks that the bill still
 * exists and opens it read-only in a new tab; mds_data rows are sent on to the concrete plan-data
 * form by getMDSData.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.ShowTipsUtil;

public class DetailedListRptPlugin extends AbstractMRPRptPlugin implements HyperLinkClickListener {
    private final static String CALCLOGNO = "calclogno";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit edit = this.getControl(CALCLOGNO);
        if (edit != null)
            edit.addBeforeF7SelectListener(this);

        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        if (e.getSource() != null && e.getSource() instanceof BasedataEdit) {
            BasedataEdit base = (BasedataEdit) e.getSource();
            // This branch matches on the field key, while the parent matches on the control key;
            // both apply to the same F7.
            if (CALCLOGNO.equals(base.getFieldKey())) {
                ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();

                //排除已清除的日志及模拟运算的日志
                QFilter filter = new QFilter("clearstatus", "!=", 'B');
                // These are added to the filters set in the parent, so the list still requires the
                // parent's runtype, status and organization conditions.
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("operatmodekey","!=","mrp_simulation"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent runs first, so the latest log it fills in is overwritten whenever a calclogno
        // parameter is passed.
        super.afterCreateNewData(e);
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();//获取页面传过来的参数
        // Prefill happens only when the caller supplies calclogno; the other three values are
        // copied as given, and a missing key sets null.
        if(!param.isEmpty() && param.containsKey(CALCLOGNO)){
            // The organization is set before the log because the parent's propertyChanged clears
            // the log each time planorg changes.
            this.getModel().setValue(PLAN_ORG, param.get(PLAN_ORG));
            this.getModel().setValue(CALCLOGNO, param.get(CALCLOGNO));
            this.getModel().setValue(MATERIAL_NUMBER, param.get(MATERIAL_NUMBER));
            this.getModel().setValue(MATERIAL_ATTR, param.get(MATERIAL_ATTR));

            ReportFilter filter = this.getView().getControl("reportfilterap");
            // Searching straight away shows results without the user pressing search.
            filter.search();
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyData(queryParam);
    }

    //校验查询条件过滤
    private boolean verifyData(ReportQueryParam queryParam){
        FilterInfo filter = queryParam.getFilter();
        List<String> list = new ArrayList<>(3);
        // Each condition is checked on its own, so a missing log and a missing attribute give one
        // tip naming both. The attribute also counts as missing when it is blank, not only when it
        // is null.
        if(filter.getValue(CALCLOGNO)==null)
            list.add(ResManager.loadKDString("计划运算号","DetailedListRptPlugin_0","mmc-mrp-report"));
        if(filter.getValue(MATERIAL_NUMBER)==null)
            list.add(ResManager.loadKDString("物料编码","DetailedListRptPlugin_1","mmc-mrp-report"));
        if(StringUtils.isBlank(filter.getString(MATERIAL_ATTR)))
            list.add(ResManager.loadKDString("物料属性","DetailedListRptPlugin_2","mmc-mrp-report"));
        if(!list.isEmpty()){
            // Returning false stops the query after the tip is shown.
            this.getView().showTipNotification(ShowTipsUtil.appendShowTips(list.toArray(new String[0])));
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only these two link columns are handled; clicks on any other hyperlink do nothing.
        if ("billno".equals(e.getFieldName()) || "source".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            String entity = e.getRowData().getString("billentity");
            // billid goes through Long.valueOf, so a non-numeric value throws
            // NumberFormatException. The query only confirms that the bill still exists in
            // billentity.
            DynamicObject obj = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("id", "=", Long.valueOf(e.getRowData().getString("billid")))});
            if (null == obj) {
                this.getView().showTipNotification(
                                String.format(ResManager.loadKDString("%s数据已被删除。", "SimulationRptPlugin_1", "mmc-mrp-report"), e.getRowData().getString("billtype")));
                return;
            }
            // mds_data rows are not opened as mds_data; getMDSData fills in the concrete form id
            // and plan-data id instead.
            if("mds_data".equals(entity)){
                getMDSData(obj.getString("id"), para);
            }else{
                para.put("formId",entity);
                para.put("pkId",obj.getString("id"));
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // The bill opens in a new main tab with VIEW status, so it cannot be edited.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }

    }

    //mds_data 从明细表取数据是取的mds_data，但是查看需要打开具体的单据类型
    private void getMDSData(String id, Map<String, Object> para){
        // These are the defaults if no mds_data row is found: formId stays empty, cvrNumId stays
        // 0, and the original id is kept unless the second query finds a row.
        Long cvrNumId = 0L;
        String formId = "";
        String newId = id;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,"mds_data","id,fcvrnnum,fcvrnnum.vertype vertype",
                new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(id))}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                cvrNumId = row.getLong("fcvrnnum");
                String vertype = row.getString("vertype");
                // "0" maps to mds_forecastplandata and "1" to mds_mdsplandata; any other value,
                // including null, maps to mds_dpsplandata.
                if ("0".equals(vertype)){
                    formId = "mds_forecastplandata";
                }else if("1".equals(vertype)){
                    formId = "mds_mdsplandata";
                }else {
                    formId = "mds_dpsplandata";
                }
            }
        }
        // Takes the first mds_plandata row with the same fcvrnnum, and its id replaces the
        // mds_data id as pkId.
        try (DataSet planDataSet = QueryServiceHelper.queryDataSet(algoKey,"mds_plandata","id",
                new QFilter[]{new QFilter("fcvrnnum", QCP.equals, cvrNumId)}, null, 1)) {
            if (planDataSet.hasNext()) {
                newId = planDataSet.next().getString("id");
            }
        }
        para.put("pkId",newId);
        para.put("formId",formId);
    }

}
