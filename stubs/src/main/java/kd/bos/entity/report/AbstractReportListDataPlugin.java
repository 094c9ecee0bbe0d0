// Stand-in for the platform class kd.bos.entity.report.AbstractReportListDataPlugin: a report query plug-in (query, then columns).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    /** The rows of the report for param; selectedObj is the upper list's selected row when there is one. */
    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;

    /** The list's columns, given the designed ones; by default those. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
