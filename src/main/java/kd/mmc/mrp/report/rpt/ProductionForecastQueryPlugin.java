/*
 * Reads the forecast entries of mrp_rpt_production_datas for the chosen plan.
 * RptUtils.getNewDataSet flattens them into rows with eight fixed columns plus one quantity column
 * per sub-entry field key, and rows without an offering number are dropped. query must run before
 * getColumns, because query rebuilds columnMap, which getColumns appends as extra columns.
 */
package kd.mmc.mrp.report.rpt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.util.RptUtils;

/**
 * @desc 生产预测查询报表：所选计划的预测分录，子分录按字段键展开为数量列（同供料计划查询）
 */
public class ProductionForecastQueryPlugin extends AbstractReportListDataPlugin {

    private String algoKey = this.getClass().getName();

    /**
     * Maps field key to caption. It is passed to RptUtils.getNewDataSet and read back in
     * getColumns, and its insertion order sets the order of the added columns.
     */
    private Map<String, String> columnMap;
    //不变字段，即引入时读取的固定列
    private static final String[] FIXFIELDS = {"offeringno", "offeringname", "supplyorg", "demandmodel", "operatorno",
            "acqstatus", "remark", "entryid"};
    /**
     * Types line up by position with FIXFIELDS; entryid is the only long column.
     */
    private static final DataType[] FIXFIELDSTYPE = {DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        DynamicObject headPlan = reportQueryParam.getFilter().getDynamicObject("head_plan");
        // planid 存的是计划编号
        QFilter[] qFilters = headPlan == null ? new QFilter[0] : new QFilter[]{new QFilter("planid", "=", headPlan.getString("number"))};
        String selectStr = "entryentity.id entryid,entryentity.offeringno offeringno,entryentity.offeringname offeringname,"
                + "entryentity.supplyorg.number supplyorg,entryentity.demandmodel demandmodel,entryentity.operator.number operatorno,"
                + "entryentity.acqstatus acqstatus,entryentity.remark remark,entryentity.subentryentity.fieldkey,"
                + "entryentity.subentryentity.fieldcaption,entryentity.subentryentity.fieldvalue";
        // A new map is made on each query, so columns from an earlier search do not carry over.
        columnMap = new LinkedHashMap<>(8);
        // Rows are sorted by entry id, then sub-entry sequence and caption, so each entry's
        // sub-entries arrive together in a stable order.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_rpt_production_datas", selectStr, qFilters,
                "entryentity.id,entryentity.subentryentity.sequence,entryentity.subentryentity.fieldcaption");
        //不看空数据
        return RptUtils.getNewDataSet(algoKey, dataSet, FIXFIELDS, FIXFIELDSTYPE, columnMap).filter("offeringno is not null");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        // Each field key becomes a quantity column that shows zeros. These columns follow those
        // returned by the superclass.
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(entry.getKey());
            column.setCaption(new LocaleString(entry.getValue()));
            column.setFieldType("qty");
            column.setZeroShow(true);
            cols.add(column);
        }
        return cols;
    }
}
