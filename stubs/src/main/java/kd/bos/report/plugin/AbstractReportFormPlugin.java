// Stand-in for the platform class kd.bos.report.plugin.AbstractReportFormPlugin: a report form plug-in: checks a query and hears its end.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** Before a search; false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** After a search filled the list. */
    public void afterQuery(ReportQueryParam queryParam) {
    }
}
