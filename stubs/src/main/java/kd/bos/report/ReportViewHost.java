// Stand-in for the platform class kd.bos.report.ReportViewHost: the form runtime entry; opens report forms and plain forms as the platform would.
package kd.bos.report;

import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/*
 * How a test or the example plays the platform's part for a report form (or any form).
 *
 * Setup:   RequestContext.get().setOrgId(100L);          current org (and setCurrUserId) of this thread
 *          DataFixtures.load("cps/j1.json");             data in entity terms; DataFixtures.clear() empties all tables
 * Open:    ReportView view = ReportViewHost.open("mrp_cps_detailrpt", new CPSDetailRptQuery(), new CPSDetailRptPlugin());
 *            model and controls come from metadata/<formId>.json ("fields" = filter fields, "entries", "controls",
 *            "columns" = designed list columns); each plug-in gets the view; registerListener, afterCreateNewData,
 *            beforeBindData, afterBindData are fired in that order.
 *          With a ReportShowParameter (e.g. one a link built): open(param, queryPlugin, formPlugins...); its
 *            query param (custom params, head filters, sort) is the one searches use, and its filter items are
 *            the initial values of the model's filter fields of those names.
 * Filters: view.getModel().setValue("filter_material", 101L)   a basedata field takes an id (or DynamicObject) and
 *            holds the loaded DynamicObject; mulbasedata takes a collection of ids; text/integer/decimal/date/boolean
 *            fields convert text; a change fires propertyChanged on every plug-in. getValue(name) reads it.
 *          Before searching, view.getQueryParam() may get head filters (getFilter().getHeadFilters().add(qf)),
 *            common filters (getFilter().getQFilters()), setSortInfo("f desc"), getCustomParam().put(k, v).
 * Search:  boolean ran = view.search();   (or search(selectedRowObject) for a lower list; or the ReportFilter
 *            control "reportfilterap".search()). Filter items are set from every header field; verifyQuery runs on
 *            each report plug-in (false -> nothing queried, returns false); then query(param, null),
 *            getColumns(designed columns), the "reportlistap" list is filled and afterQuery runs.
 * Results: ReportList list = view.getControl("reportlistap");
 *            list.getReportModel().getRowCount() / getRowData(i) (a DynamicObject per row: every DataSet field,
 *            base data columns loaded as objects) / getColumns(); ReportList.leafColumns(cols);
 *            ReportList.displayValue(column, row) gives a cell as shown.
 *          view.getTips(), getErrors(), getShownForms(), getDownloads(), isVisible(key), isEnabled(key),
 *            getLoading(), getReturnedData(), isClosed(), getPageCache(), getQueryCount() (times query ran).
 * Events:  list.hyperLinkClick("s_billno", row);  list.rowClick(row) (selects it alone; -1 clears), or
 *            list.selectRows(rows, focus) then list.fireRowClick(focus);
 *          BasedataEdit e = view.getControl("filter_log"); e.openF7() -> the BeforeF7SelectEvent after every
 *            listener (isCancel(), (ListShowParameter) getFormShowParameter(): list filters);
 *            e.selectF7(11L, ...) opens the picker and, unless cancelled, sets the value and fires afterF7Select;
 *          view.<Control>getControl("btn_ok").click() -> beforeClick then click (false if cancelled);
 *          view.invokeOperation("export") -> beforeDoOperation, the operation, afterDoOperation (false if cancelled);
 *            invokeOperation(new ReportTrackDown()) runs an operation on the list's selected rows (primary key =
 *            the row's "id", or the "pkField" of the list in "controls");
 *          AttachmentPanel.upload(name, stream) -> temp file cache URL + upload listeners;
 *          ProgressBar.start() ticks onProgress every 20 ms on the calling thread until stop() (bounded).
 * A plain form (e.g. an import dialog opened from a report): FormView dlg = ReportViewHost.openForm(param,
 *            parentView, plugins...); param carries the form id and custom parameters; dlg.getParentView().
 */
public final class ReportViewHost {
    private ReportViewHost() {
    }

    public static ReportView open(String formId, AbstractReportListDataPlugin queryPlugin, AbstractFormPlugin... formPlugins) {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(formId);
        return open(p, queryPlugin, formPlugins);
    }

    public static ReportView open(ReportShowParameter param, AbstractReportListDataPlugin queryPlugin, AbstractFormPlugin... formPlugins) {
        ReportView view = new ReportView(param, queryPlugin, formPlugins);
        view.open();
        return view;
    }

    public static FormView openForm(FormShowParameter param, IFormView parentView, AbstractFormPlugin... plugins) {
        return new FormView(param, parentView, plugins).open();
    }
}
