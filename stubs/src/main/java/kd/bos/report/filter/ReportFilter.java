// Stand-in for the platform class kd.bos.report.filter.ReportFilter: a report's filter panel; search() runs the report's search.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.report.ReportView;

public class ReportFilter extends Control {
    public ReportFilter(String key) {
        super(key);
    }

    /** As the search button: the report view's search. */
    public void search() {
        ((ReportView) getView()).search();
    }
}
