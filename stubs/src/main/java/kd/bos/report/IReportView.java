// Stand-in for the platform class kd.bos.report.IReportView: the view of an open report form.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    /** The query parameter of the last search (or of the next one, before any). */
    ReportQueryParam getQueryParam();
}
