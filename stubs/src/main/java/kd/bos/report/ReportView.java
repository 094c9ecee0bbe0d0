// Stand-in for the platform class kd.bos.report.ReportView: the report view runtime, a form view that also searches through its query plug-in.
package kd.bos.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/** See ReportViewHost for how to open and drive one. */
public class ReportView extends FormView implements IReportView {
    private final AbstractReportListDataPlugin queryPlugin;
    private final ReportQueryParam queryParam;
    private int queryCount;

    public ReportView(ReportShowParameter showParameter, AbstractReportListDataPlugin queryPlugin, AbstractFormPlugin... plugins) {
        super(showParameter, null, plugins);
        this.queryPlugin = queryPlugin;
        this.queryParam = showParameter.getQueryParam() != null ? showParameter.getQueryParam() : new ReportQueryParam();
        // Filter items the opener gave are the initial values of the filter fields of those names (no change events).
        getModel().beginInit();
        queryParam.getFilter().getFilterItems().stream().filter(i -> getModel().getFieldType(i.getPropName()) != null)
                .forEach(i -> getModel().setValue(i.getPropName(), i.getValue()));
        getModel().endInit();
        if (!hasControl("reportlistap")) {
            addControl(new ReportList("reportlistap", EntityMetadataCache.getMetadataJson(showParameter.getFormId()).path("columns"), "id"));
        }
        if (!hasControl("reportfilterap")) {
            addControl(new ReportFilter("reportfilterap"));
        }
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** How many times the query plug-in's query ran. */
    public int getQueryCount() {
        return queryCount;
    }

    /** Host: the user presses search (no upper-list row). */
    public boolean search() {
        return search(null);
    }

    /**
     * Host: a search. The query parameter's filter items are set from every header field of the model (values as
     * the model holds them); its QFilters, head filters, sort and custom parameters stay as set on getQueryParam().
     * Every report plug-in's verifyQuery must pass (else false, nothing queried); then the query plug-in's
     * query(param, selectedObj) and getColumns(designed columns) fill the ReportList "reportlistap"; afterQuery follows.
     */
    public boolean search(Object selectedObj) {
        FilterInfo filter = queryParam.getFilter();
        getModel().getValues().forEach(filter::addFilterItem);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                return false;
            }
        }
        queryPlugin.setQueryParam(queryParam);
        ReportList list = getControl("reportlistap");
        try {
            queryCount++;
            DataSet ds = queryPlugin.query(queryParam, selectedObj);
            List<AbstractReportColumn> cols = queryPlugin.getColumns(list.getColumns());
            list.clearEntryState();
            list.getReportModel().load(ds, cols, new DynamicObjectType(getFormShowParameter().getFormId()));
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(queryParam);
            }
        }
        return true;
    }

    /** The report list's selected rows, each by its row's primary key field. */
    @Override
    protected ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ReportList list = getControl("reportlistap");
        for (int i : list.getEntryState().getSelectedRows()) {
            DynamicObject row = list.getReportModel().getRowData(i);
            rows.add(new ListSelectedRow(row.get(list.getPkField())));
        }
        return rows;
    }
}
