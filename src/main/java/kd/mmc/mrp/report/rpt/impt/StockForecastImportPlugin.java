/*
 * Starts the stock forecast import from the parent view's "reportlistap" report list. It keeps the
 * visible columns other than "fseq" and builds a StockForecastSheetHandle with an adjusted
 * fixed-column end index. It then hands the handle, together with the plan number and ID from the
 * form's custom parameters, to StockForecastImportService, which processes the uploaded stream.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.IFormView;
import kd.bos.report.ReportList;

/**
 * 库存预测导入插件起始类
 */
public class StockForecastImportPlugin extends ForecastImportPlugin {
    @Override
    public void importExcel() throws Exception {
        //取出报表视图的报表列表控件中配置的报表  分为固定列和可以编辑的动态列
        IFormView formView = getView().getParentView();
        // The cast expects this control to be a ReportList, and a different control type throws
        // ClassCastException.
        ReportList reportList = (ReportList) formView.getControl("reportlistap");
        //获取报表列表中的所有列
        int fixCloumnsEndIndex = reportList.getColumns().size();
        //获取计划号
        String planNo = (String) getView().getFormShowParameter().getCustomParam("calcNo");
        //获取计划ID
        long planId = (Long) getView().getFormShowParameter().getCustomParam("calcId");
        //获取报表模型中的所有列
        List<AbstractReportColumn> allCloumns = reportList.getReportModel().getColumns();
        // Column visibility and keys are read from the report model, while the fixed count comes
        // from the report list's own columns.
        List<AbstractReportColumn> cloumns = allCloumns.stream()
                .filter(x -> !((ReportColumn) x).isHide() && !"fseq".equals(((ReportColumn) x).getFieldKey()))
                .collect(Collectors.toList());
        // Index of the last fixed column after dropping hidden and "fseq" columns; e.g. 5
        // report-list columns (one hidden) and the model's fseq: 2 removed gives 5 - 2 = 3.
        StockForecastSheetHandle stockForecastSheetHandle = new StockForecastSheetHandle(cloumns, fixCloumnsEndIndex - (allCloumns.size() - cloumns.size()));
        //获取导入处理类
        StockForecastImportService planImportService = new StockForecastImportService(this, stockForecastSheetHandle, planNo, planId);
        // The stream is closed whether handleExcel returns or throws, and any exception passes on
        // to the caller.
        try (InputStream inputStream = getInputStream()) {
            planImportService.handleExcel(inputStream);
        }
    }
}
