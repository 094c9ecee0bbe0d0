/*
 * Starts a production forecast import from the dialog opened over a report. It takes the parent
 * report's visible columns, works out where the fixed columns end, builds the sheet handler and
 * the import service for the plan passed in "calcNo", and feeds the uploaded file to the service.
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
 * 生产预测引入插件
 *
 */
public class ProductionForcastImportPlugin extends ForecastImportPlugin {

	@Override
	public void importExcel() throws Exception {
		IFormView formView = getView().getParentView();

		// 取当前页面列表字段数
		ReportList reportList = (ReportList) formView.getControl("reportlistap");
		// 列表列数
		int fixColumnEndIndex = reportList.getColumns().size();
		String planNo = (String) this.getView().getFormShowParameter().getCustomParam("calcNo");
		List<AbstractReportColumn> allColumns = reportList.getReportModel().getColumns();
		// 过滤隐藏字段
		List<AbstractReportColumn> columns = allColumns.stream()
				.filter(x -> (!((ReportColumn) x).isHide() && !"fseq".equals(((ReportColumn) x).getFieldKey())))
				.collect(Collectors.toList());

		// 减去隐藏字段
		ProductionForecastSheetHandle handle = new ProductionForecastSheetHandle(columns,
				fixColumnEndIndex - (allColumns.size() - columns.size()));

		ProductionForecastImportService importService = new ProductionForecastImportService(this, handle,
				planNo);

		// try-with-resources closes the upload stream even when the import throws.
		try (InputStream inputStream = getInputStream()) {
			importService.handleExcel(inputStream);
		}
	}
}
