/*
 * Supplies the rows of the material replacement log report by reading mrp_replace_log records of
 * the chosen plan run, optionally narrowed to one material and one replacement material.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料替代日志
 */
public class ReplaceLogRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final String FILTER_RUNLOG = "filter_runlog";
    private static final String FILTER_MATERIAL = "filter_material";
    private static final String FILTER_REPMATERIAL = "filter_repmaterial";
    private final String algoKey = getClass().getSimpleName();

    private static final String MRP_REPLACE_LOG = "mrp_replace_log";
    

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
    	String selectFields=getSelectFields();
        List<QFilter> filters = wrapperQFilters(reportQueryParam.getFilter());
        // Without a run log no filters are built, and null is returned instead of a data set.
        if (filters==null) {
            return null;
        }
        return QueryServiceHelper.queryDataSet(algoKey, MRP_REPLACE_LOG, selectFields, filters.toArray(new QFilter[0]),null);
    }
    
    private String getSelectFields() {
    	StringBuilder sb=new StringBuilder();
    	// The id column lets a selected report row be traced back to its mrp_replace_log record.
    	sb.append("id");
    	sb.append(",runlogno");	
    	sb.append(",material");	
    	sb.append(",unit");	
    	sb.append(",requireqty");
    	sb.append(",repmaterial");
    	sb.append(",requnit");	
    	sb.append(",repqty");	
    	sb.append(",sourceno");
    	sb.append(",replace");
    	sb.append(",replacemethod");
    	sb.append(",replacestra");
    	sb.append(",bomnumber");
    	sb.append(",auxpty");
    	sb.append(",repauxpty");
    	return sb.toString();
    }

    private List<QFilter> wrapperQFilters(FilterInfo filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject calLog = filterInfo.getDynamicObject(FILTER_RUNLOG);
        if (calLog == null) {
            return null;
        }
        // The chosen run is matched through its number field against runlogno, not through its id.
        filters.add(new QFilter("runlogno", "=", calLog.getString("number")));
        DynamicObject material = filterInfo.getDynamicObject(FILTER_MATERIAL);
        // The material filters are optional and match by primary key; each one present adds one
        // more AND condition.
        if (material != null) {
            filters.add(new QFilter("material", "=", material.getPkValue()));
        }
        DynamicObject repmaterial = filterInfo.getDynamicObject(FILTER_REPMATERIAL);
        if (repmaterial != null) {
            filters.add(new QFilter("repmaterial", "=", repmaterial.getPkValue()));
        }
        return filters;

    }

}
