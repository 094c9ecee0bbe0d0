/*
 * Opens the source bill behind a clicked bill number in the simulation detail report.
 * registerListener attaches this plugin to the report list so hyperLinkClick receives clicks. The
 * click handler reads the row's billentity and billid and checks that the bill still exists. It
 * then fills formId and pkId, either directly or through getMDSData, which redirects "mds_data"
 * rows to a plan-data form, and opens that form read-only in a new main tab.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模拟计算明细表：点击单据编号打开对应单据
 */
public class SimulationRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e){
        // The key "reportlistap" must match the report list control on the form; if the listener
        // is not added here, hyperLinkClick is never called.
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only clicks on the billno column are handled; clicks on any other hyperlink column fall
        // through and do nothing.
        if("billno".equals(e.getFieldName())){
            Map<String, Object> para = new HashMap<>();
            String entity = e.getRowData().getString("billentity");//billentity 单据表
            // The existence check queries the row's own entity by numeric id; billid is stored as
            // a string, so Long.valueOf throws NumberFormatException if it is not a number.
            DynamicObject obj = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("id", "=", Long.valueOf(e.getRowData().getString("billid")))});
            //先判断明细单据表是否删除
            if(obj == null){
                // The placeholder is filled with the row's billtype, so the user sees which kind
                // of bill has gone.
                getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已被删除。", "SimulationRptPlugin_1", "mmc-mrp-report", new Object[0]), e.getRowData().getString("billtype")));
                return;
            }
            // An mds_data row is never opened as itself: getMDSData writes the formId and pkId of
            // the plan-data bill it points to.
            if("mds_data".equals(entity)){//mds源单数据列表  billid (必填项，需为单据的内码)
                //参数：1.formId单据的formid,这里不管是否跨表都需要传真实formId 2.pkId单据编号(必填项，需为单据的内码在msd源数据列表中指向的单据内码)
                getMDSData(obj.getString("id"), para);
            }else{//其它单据类型
                para.put("formId", entity);
                para.put("pkId", obj.getString("id"));
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            //此处为打开方式。根据实际改变。
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // VIEW status opens the bill read-only.
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Resolves an "mds_data" id to the matching plan-data bill. mdsData and planData are
     * dereferenced without null checks, so a missing record or empty fcvrnnum throws here.
     */
    private void getMDSData(Object pk, Map<String, Object> para) {
        //1, 根据mds_data的id得到数据内码id
        DynamicObject mdsData = BusinessDataServiceHelper.loadSingle(pk, "mds_data", "id,fcvrnnum");
        // The pk of the fcvrnnum reference is the version key shared by the mds_data record and
        // its plan-data bill.
        Object pkValue = mdsData.getDynamicObject("fcvrnnum").getPkValue();
        //2, 根据fcvrnnum得到版本维护信息
        DynamicObject planData = BusinessDataServiceHelper.loadSingle("mds_plandata", "id,fcvrnnum", new QFilter[]{new QFilter("fcvrnnum", "=", pkValue)});
        //3, 根据版本维护信息得到版本类型，这里得到formId
        String formId = "";
        // vertype picks the form: "0" gives mds_forecastplandata, "1" gives mds_mdsplandata, and
        // any other value, including null, falls to mds_dpsplandata.
        if ("0".equals(planData.getString("fcvrnnum.vertype"))) {
            formId = "mds_forecastplandata";
        } else if ("1".equals(planData.getString("fcvrnnum.vertype"))) {
            formId = "mds_mdsplandata";
        }else{
            formId = "mds_dpsplandata";
        }
        // pkId is the plan-data id, not the mds_data id that was clicked.
        para.put("pkId", planData.getString("id"));
        para.put("formId", formId);
    }
}
