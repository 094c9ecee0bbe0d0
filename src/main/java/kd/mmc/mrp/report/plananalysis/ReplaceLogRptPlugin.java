/*
 * Drives the filter form of the material replacement log report. On a new form it presets the
 * run-log filter to the newest completed, non-simulation plan run, and it narrows the run-log
 * lookup to runs of that same kind. A query is refused without a run log. After a query the detail
 * panel is shown and emptied. Clicking a report row then keeps only that row selected and fills
 * the two read-only grids mainentryentity and reqentryentity from the mrp_replace_log record whose
 * id the row carries, so each report row must expose an id column for this path to work.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料替代日志
 */
public class ReplaceLogRptPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, RowClickEventListener {

    private static final String FILTER_RUNLOG = "filter_runlog";
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String MAINENTRYENTITY = "mainentryentity";
    private static final String REQENTRYENTITY = "reqentryentity";
    /**
     * Used as the algo key for the detail queries; it is the runtime class's simple name, so a
     * subclass queries under its own name.
     */
    private final String algoKey = getClass().getSimpleName();

    private static final String MRP_REPLACE_LOG = "mrp_replace_log";

    /**
     * 默认筛选条件
     * 
     * @param e
     *            事件源
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // 最近一次的计划运算
        QFilter statusFilter = new QFilter("runtype", "=", "A");// 计划类型
        // These run conditions match the ones applied in beforeF7Select, so the preset run is also
        // one the user could pick again from the lookup.
        statusFilter.and("calculatestatus", "=", "A");// 运算状态

        statusFilter.and("clearstatus", "!=", 'B');// 清空状态
        statusFilter.and("operatmodekey", "!=", "mrp_simulation");// 业务类型
                                                                  // 不等于
                                                                  // 模拟运算

        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_caculate_log", "id,number",
                new QFilter[] {statusFilter}, "startdate desc", 1);
        // The query sorts by startdate descending with a limit of one, so only the newest matching
        // run is read; if none matches, the filter stays empty and verifyData blocks the first
        // query.
        try {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                this.getModel().setValue(FILTER_RUNLOG, row.get("id"));
            }
        } finally {
            // Closed in finally so the data set is released even if setting the filter value
            // throws.
            dataSet.close();
        }
        // The detail panel stays hidden until afterQuery shows it, so empty detail grids never
        // appear before the first query.
        getView().setVisible(Boolean.FALSE, FLEXPANELAP);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        ReportList list = getControl("reportlistap");
        int[] selectedRows = list.getEntryState().getSelectedRows();
        // With no selected row left after the click, both detail grids are cleared instead of
        // loading a record.
        if (selectedRows.length > 0) {
            int focusRow = list.getEntryState().getFocusRow();
            DynamicObject rowData = list.getReportModel().getRowData(focusRow);
            // Clearing the state and reselecting only the focus row leaves exactly one row
            // selected, so the grids always belong to a single report row.
            list.clearEntryState();
            selectedRows = new int[] {focusRow};
            list.selectRows(selectedRows, focusRow);
            // The row's id column is the mrp_replace_log key used by both detail queries.
            Long id = rowData.getLong("id");
            buildEntrys(id);
        } else {
            this.getModel().deleteEntryData(MAINENTRYENTITY);
            this.getModel().deleteEntryData(REQENTRYENTITY);
        }
    }

    private void buildEntrys(Long id) {
        // Both grids are emptied first so entries from a previously clicked record don't stay
        // behind.
        getModel().deleteEntryData(MAINENTRYENTITY);
        getModel().deleteEntryData(REQENTRYENTITY);

        QFilter idFilter = new QFilter("id", "=", id);

        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        model.beginInit();
        // Field order here must match the alias order in the select string, because rows are
        // copied by position: row.get(0) fills entrymaterial and row.get(3) fills entryauxpty.
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField("entrymaterial");
        valueSetter.addField("entryqty");
        valueSetter.addField("entryunit");
        valueSetter.addField("entryauxpty");
        // Selecting sub-entry fields flattens the record into one row per mainentryentity entry; a
        // record without entries yields no rows and leaves the grid empty.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, MRP_REPLACE_LOG,
            "mainentryentity.entrymaterial entrymaterial,mainentryentity.entryqty entryqty,mainentryentity.entryunit entryunit,mainentryentity.entryauxpty entryauxpty",
            new QFilter[] {idFilter}, null);
        try {
            for (Row row : dataSet) {
                valueSetter.addRow(new Object[] {row.get(0), row.get(1), row.get(2), row.get(3)});
            }
        } finally {
            dataSet.close();
        }
        // Rows are created in one batch between beginInit and endInit, and updateView then pushes
        // the filled grid to the client.
        model.batchCreateNewEntryRow(MAINENTRYENTITY, valueSetter);
        model.endInit();
        view.updateView(MAINENTRYENTITY);

        // A fresh setter is needed for reqentryentity, since the old one still holds the first
        // grid's fields and rows.
        model.beginInit();
        valueSetter = new TableValueSetter();
        valueSetter.addField("entryreqmaterial");
        valueSetter.addField("entryreqqty");
        valueSetter.addField("entryrepunit");
        valueSetter.addField("entryrepauxpty");
        dataSet = QueryServiceHelper.queryDataSet(algoKey, MRP_REPLACE_LOG,
            "reqentryentity.entryreqmaterial entryreqmaterial,reqentryentity.entryreqqty entryreqqty,reqentryentity.entryrepunit entryrepunit,reqentryentity.entryrepauxpty entryrepauxpty",
            new QFilter[] {idFilter}, null);
        try {
            for (Row row : dataSet) {
                valueSetter.addRow(new Object[] {row.get(0), row.get(1), row.get(2), row.get(3)});
            }
        } finally {
            dataSet.close();
        }
        model.batchCreateNewEntryRow(REQENTRYENTITY, valueSetter);
        model.endInit();
        view.updateView(REQENTRYENTITY);
        // Both grids are shown read-only.
        view.setEnable(Boolean.FALSE, new String[] {REQENTRYENTITY, MAINENTRYENTITY});
    }

    /**
     * 注册监听
     * 
     * @param e
     *            事件源
     */
    @Override
    public void registerListener(EventObject e) {
        // The run-log lookup gets the filtering in beforeF7Select, and the report list gets the
        // row-click handler that loads the details.
        BasedataEdit runLogEdit = getView().getControl("filter_runlog");
        runLogEdit.addBeforeF7SelectListener(this);
        ReportList leftList = getControl("reportlistap");
        leftList.addRowClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyData(queryParam);
    }

    private boolean verifyData(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Object filterValue = filter.getValue(FILTER_RUNLOG);
        // Returning false cancels the query and shows a tip asking for the plan run number.
        if (filterValue == null) {
            getView().showTipNotification(ResManager.loadKDString("计划运算号不能为空。", "ReplaceLogRptPlugin_0", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit base = (BasedataEdit)e.getSource();
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        // Only the run-log lookup is narrowed, to the same four run conditions used for the preset
        // value.
        if (FILTER_RUNLOG.equalsIgnoreCase(base.getKey())) {
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("runtype", "=", "A"));// 计划类型
            filters.add(new QFilter("calculatestatus", "=", "A"));// 运算状态
            filters.add(new QFilter("clearstatus", "!=", 'B'));// 清空状态
            filters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));// 业务类型
                                                                              // 不等于
                                                                              // 模拟运算
            filterParameter.setQFilters(filters);
            formShowParameter.setShowUsed(false);
            formShowParameter.setShowApproved(false);
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        getView().setVisible(Boolean.TRUE, FLEXPANELAP);
        // A new result makes earlier details stale, so both grids are cleared until a row is
        // clicked again.
        this.getModel().deleteEntryData(MAINENTRYENTITY);
        this.getModel().deleteEntryData(REQENTRYENTITY);
    }

}
