/*
 * Exports the gross-demand source report to an .xlsx download. beforeDoOperation cancels the
 * export operation while the report grid has no rows. Otherwise afterDoOperation calls
 * exportExcel, which rebuilds the query filters from the JSON that
 * GrossdemandSourcePlugin.verifyQuery stored in the page cache under "queryCache", so a query must
 * have passed on this page before an export can work. Columns come from the user's saved grid
 * layout for "reportlistap", or from writeDefaultHeader when none is saved. Rows are queried again
 * from mrp_gdd_source_base instead of being copied from the grid, streamed into a POI workbook,
 * stored in the temp file cache and handed to the view for download.
 */
package kd.mmc.mrp.report.plananalysis;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.mmc.mrp.common.util.FilePermissionUtil;
import kd.mmc.mrp.report.util.ReportUtil;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 查询数据后再进行Excel的导出操作
 */
public class GrossdemandSourceExportPlugin extends AbstractReportFormPlugin {

    private static final Log logger = LogFactory.getLog(GrossdemandSourceExportPlugin.class);
    Map<String, FlexValueFormatter> flexFormaterMap = new HashMap<>();
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The operation source is cast to FormOperate to read its key, and only the "export"
        // operation is checked here.
        FormOperate operate = (FormOperate) e.getSource();
        if ("export".equals(operate.getOperateKey())) {
            ReportList list = (ReportList) this.getControl("reportlistap");
            //是否有下载的数据
            int rowCount = list.getReportModel().getRowCount();
            // A row count of zero cancels the operation; the same localized text is set as the
            // cancel message and also shown as a tip notification.
            if (rowCount == 0) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("没有可以引出的数据，请先查询后再导出", "GrossdemandSourceExportPlugin_0", "mmc-mrp-report", new Object[0]));
                this.getView().showTipNotification(ResManager.loadKDString("没有可以引出的数据，请先查询后再导出", "GrossdemandSourceExportPlugin_0", "mmc-mrp-report", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs the export after the export operation finishes; the rows themselves are read from
        // the database by exportExcel, not from this control.
        if ("export".equals(e.getOperateKey())) {
            ReportList list = (ReportList) this.getControl("reportlistap");
            this.exportExcel(list);
        }
    }

    private void exportExcel(ReportList list) {
        // 取值采用大sql方式
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据引出中,请稍等。", "GrossdemandSourceExportPlugin_1", "mmc-mrp-report", new Object[0])));
        // This entry is written by GrossdemandSourcePlugin.verifyQuery on each successful query;
        // without it the export stops, and the loading mask is hidden first so the page is not
        // left blocked.
        String queryCache = this.getPageCache().get("queryCache");
        if (queryCache == null) {
            this.getView().hideLoading();
            this.getView().showTipNotification(ResManager.loadKDString("数据引出缓存出现偶发问题，请刷新后再次查询导出。", "GrossdemandSourceExportPlugin_2", "mmc-mrp-report", new Object[0]));
            return;
        }
        // Each filter stays null when its key is absent from the cached map; verifyQuery leaves
        // out keys for empty selections, so after a valid query only the plan run filter is sure
        // to be set.
        QFilter caculatelogQFilter = null;
        QFilter materialcodesQFilter = null;
        QFilter materialparentcodesQFilter = null;
        QFilter productmodelsQFilter = null;
        QFilter requirementtypesQFilter = null;
        // The cache holds a one-element JSON array of maps; the id sets written by verifyQuery are
        // serialized as JSON arrays, which is why they are cast to List here.
        List<Map<String, Object>> query = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(queryCache, Map.class);
        if (query != null) {
            // Only the first map is used; verifyQuery writes exactly one.
            Map<String, Object> map = query.get(0);
            Long caculatelog = (Long) map.get("caculatelogs");
            if (caculatelog != null) {
                caculatelogQFilter = new QFilter("caculatelog", "=", caculatelog);
            }
            List<Long> materialcodes = (List<Long>) map.get("materialcodes");
            if (materialcodes != null) {
                materialcodesQFilter = new QFilter("materialcode.id", "in", materialcodes);
            }
            List<Long> materialparentcodes = (List<Long>) map.get("materialparentcodes");
            if (materialparentcodes != null) {
                materialparentcodesQFilter = new QFilter("materialparentcode.id", "in", materialparentcodes);
            }
            List<Long> productmodels = (List<Long>) map.get("productmodels");
            if (productmodels != null) {
                productmodelsQFilter = new QFilter("productmodel.id", "in", productmodels);
            }
            String requirementtypes = (String) map.get("requirementtypes");
            if (requirementtypes != null) {
                // requirementtypes is the raw string from the filter panel and is passed as the
                // value of the "in" condition.
                requirementtypesQFilter = new QFilter("requirementtype", "in", requirementtypes);
            }
        }
        logger.warn("GrossdemandSourceExportPlugin-readline,数据引出中");
        // SXSSFWorkbook flushes older rows out of memory as new ones are created, so a large
        // result set does not have to be held as a full sheet.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet();
        // Widths are in 1/256 of a character; the value is 120% of the sheet's column width,
        // clamped between 3840 (15 characters) and 65280 (255 characters, the POI maximum). For
        // example, 2048 * 12 / 10 = 2457, so the floor 3840 is used.
        int width = Math.max(3840, Math.min(65280, sheet.getColumnWidth(0) * 12 / 10));
        // 读取用户对报表列表的列配置
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Saved column layout for this report form's "reportlistap" grid; an empty list selects
        // the default header below.
        List<GridConfigurationRow> gridConfigs = gridConfigDAO.getGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap");
        boolean allHidden = true;
        SXSSFRow firstrow = sheet.createRow(0);
        // Maps each output column index to the DataSet field read for it, and is filled only from
        // the saved layout.
        Map<Integer, String> maps = Maps.newHashMapWithExpectedSize(8);
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // n is the next Excel column index; it advances only for visible columns whose field
        // exists on the report entity, so it can differ from the layout position i.
        int n = 0;
        // With no saved column layout, writeDefaultHeader writes the fixed 12-column header
        // and maps stays empty, which selects the fixed-column branch when rows are written.
        if (gridConfigs.size() == 0) {
            // 默认设置
            writeDefaultHeader(list, firstrow, sheet, width);
        } else {
            for (int i = 0; i < gridConfigs.size(); ++i) {
                GridConfigurationRow gridConfigurationRow = gridConfigs.get(i);
                String localeValue = gridConfigurationRow.getFieldName().getLocaleValue();
                String fieldKey = gridConfigurationRow.getFieldKey();
                boolean hide = gridConfigurationRow.isHide();
                if (!hide) { // 当不隐藏的时候
                    allHidden = false; // 存在可见字段
                    firstrow.createCell(n).setCellValue(localeValue);
                    sheet.setColumnWidth(n, width);
                    DynamicProperty property = dataEntityType.getProperty(fieldKey);
                    if (property != null) {   // 避免视图中有字段，当前实体定义中无该字段的情况
                        Class<?> propertyType = property.getPropertyType();
                        // Reference fields are read through a sub-field: productmodel and
                        // materialgroup through .name, and every other reference except the two
                        // auxiliary properties through .number. For example, materialcode becomes
                        // materialcode.number, which the select list below contains.
                        if (propertyType.equals(DynamicObject.class)) {
                            if ("productmodel".equals(fieldKey) || "materialgroup".equals(fieldKey)) { //属于基础资料
                                maps.put(n, fieldKey + ".name");
                            } else {
                                // 属于辅助属性或者是辅助属性分录
                                if (("auxproperty".equals(fieldKey) || "pauxproperty".equals(fieldKey))) {
                                    // The auxiliary properties keep their raw value, which the row
                                    // loop turns into display text.
                                    maps.put(n, fieldKey);
                                } else {
                                    maps.put(n, fieldKey + ".number");
                                }
                            }
                        } else {
                            // Plain fields such as qty and requirementtype are read under their
                            // own key.
                            maps.put(n, fieldKey);
                        }
                        n++;
                    }
                }
            }
            // Any visible column clears allHidden, even one missing from the entity, so this runs
            // only when every saved column is hidden; the workbook is closed and the loading mask
            // hidden before returning.
            if (allHidden) { // 当全部都隐藏
                try {
                    workbook.close();
                } catch (IOException ex) {
                    throw new KDBizException(ex.getMessage());
                }
                this.getView().hideLoading();
                this.getView().showErrorNotification(ResManager.loadKDString("报表字段全部隐藏时，无法引出。", "GrossdemandSourceExportPlugin_3", "mmc-mrp-report", new Object[0]));
                return;
            }
        }
        Long starttime = System.currentTimeMillis();
        // The select list covers the fixed default columns and the sub-fields mapped above;
        // entries left null in the filter array are conditions the user did not set.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(GrossdemandSourceExportPlugin.class.getName(),
                "mrp_gdd_source_base",
                "caculatelog.number,materialcode,materialcode.number,materialparentcode,materialparentcode.number,requirementtype,qty,productmodel.name,pbom.number,materialgroup.name,configuredcode.number,pconfiguredcode.number,auxproperty,pauxproperty",
                new QFilter[]{caculatelogQFilter, materialcodesQFilter, materialparentcodesQFilter, productmodelsQFilter, requirementtypesQFilter}, null)) {
            // Row 0 holds the header, so data starts at row 1.
            int i = 1;
            while (dataset.hasNext()) {
                // A new empty mrp_gdd_source_base object is built for each row and passed to
                // ReportUtil together with the material id and the auxiliary property id.
                DynamicObject mrp_gddsourcebase = BusinessDataServiceHelper.newDynamicObject("mrp_gdd_source_base");
                Row dataRow = dataset.next();
                SXSSFRow row = sheet.createRow(i);
                if (maps != null && maps.size() > 0) {
                    for (Map.Entry<Integer, String> entry : maps.entrySet()) {
                        // Any field whose name contains qty is written as a numeric cell;
                        // auxproperty is resolved with the materialcode id and pauxproperty with
                        // the materialparentcode id.
                        if (entry.getValue().contains("qty")) {
                            row.createCell(entry.getKey()).setCellValue(dataRow.getDouble(entry.getValue()));
                        } else if (entry.getValue().equals("auxproperty")) {
                            String value = ReportUtil.getDisplayValueForReport(mrp_gddsourcebase, "materialcode",
                                    entry.getValue(), dataRow.getLong("materialcode"), dataRow.getLong(entry.getValue()));
                            row.createCell(entry.getKey()).setCellValue(value);
                        } else if (entry.getValue().contains("pauxproperty")) {
                            String value = ReportUtil.getDisplayValueForReport(mrp_gddsourcebase, "materialparentcode",
                                    entry.getValue(), dataRow.getLong("materialparentcode"), dataRow.getLong(entry.getValue()));
                            row.createCell(entry.getKey()).setCellValue(value);
                        } else {
                            row.createCell(entry.getKey()).setCellValue(dataRow.getString(entry.getValue()));
                        }
                    }
                } else {
                    // Fixed layout that lines up with writeDefaultHeader column by column; qty is
                    // read as a string and converted to a Double.
                    row.createCell(0).setCellValue(dataRow.getString("caculatelog.number"));
                    row.createCell(1).setCellValue(dataRow.getString("materialcode.number"));
                    String auxproperty = ReportUtil.getDisplayValueForReport(mrp_gddsourcebase, "materialcode",
                            "auxproperty", dataRow.getLong("materialcode"), dataRow.getLong("auxproperty"));
                    row.createCell(2).setCellValue(auxproperty);
                    row.createCell(3).setCellValue(dataRow.getString("configuredcode.number"));
                    row.createCell(4).setCellValue(dataRow.getString("materialparentcode.number"));
                    String pauxproperty = ReportUtil.getDisplayValueForReport(mrp_gddsourcebase, "materialparentcode",
                            "pauxproperty", dataRow.getLong("materialparentcode"), dataRow.getLong("pauxproperty"));
                    row.createCell(5).setCellValue(pauxproperty);
                    row.createCell(6).setCellValue(dataRow.getString("pconfiguredcode.number"));
                    row.createCell(7).setCellValue(dataRow.getString("requirementtype"));
                    row.createCell(8).setCellValue(new Double(dataRow.getString("qty")));
                    row.createCell(9).setCellValue(dataRow.getString("productmodel.name"));
                    row.createCell(10).setCellValue(dataRow.getString("pbom.number"));
                    row.createCell(11).setCellValue(dataRow.getString("materialgroup.name"));
                }
                ++i;
            }
        }
        Long endtime = System.currentTimeMillis();
        // Timings for the read, file write and download steps are logged at warn level.
        logger.warn(String.format("GrossdemandSourceExportPlugin-time,读取数据的耗时: %s MS", endtime - starttime));

        try {
            starttime = System.currentTimeMillis();
            // The whole file is written to a byte array and then copied into the input stream, so
            // it is held in memory twice before it is cached.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200;
            // Stores the bytes under the localized file name and returns a URL for them; 7200 is
            // passed as the cache timeout.
            String tempUrl = cache.saveAsUrl(ResManager.loadKDString("毛需求来源.xlsx", "GrossdemandSourceExportPlugin_4", "mmc-mrp-report", new Object[0]), inStream, timeout);
            //给下载文件添加权限
            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(), this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");
            endtime = System.currentTimeMillis();
            logger.warn(String.format("GrossdemandSourceExportPlugin-time,写下载文件的耗时: %s MS", endtime - starttime));
            starttime = System.currentTimeMillis();
            this.getView().download(tempUrl);
            endtime = System.currentTimeMillis();
            logger.warn(String.format("GrossdemandSourceExportPlugin-time,下载文件的耗时: %s MS", endtime - starttime));
            // Streams and workbook are closed after download is called; an IOException anywhere in
            // this block is rethrown as a KDBizException with its message.
            outStream.close();
            inStream.close();
            workbook.close();
        } catch (IOException ex) {
            throw new KDBizException(ex.getMessage());
        }
        // Hides the loading mask that exportExcel showed at its start.
        this.getView().hideLoading();
    }

    /**
     * Writes the localized headers of the fixed 12-column layout into row 0 and gives every column
     * the same width.
     */
    private void writeDefaultHeader(ReportList list, SXSSFRow firstrow, SXSSFSheet sheet, int width) {
        firstrow.createCell(0).setCellValue(ResManager.loadKDString("计划运算号", "GrossdemandSourceExportPlugin_5", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(0, width);
        firstrow.createCell(1).setCellValue(ResManager.loadKDString("编码", "GrossdemandSourceExportPlugin_6", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(1, width);
        firstrow.createCell(2).setCellValue(ResManager.loadKDString("辅助属性", "GrossdemandSourceExportPlugin_14", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(2, width);
        firstrow.createCell(3).setCellValue(ResManager.loadKDString("配置号", "GrossdemandSourceExportPlugin_7", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(3, width);
        firstrow.createCell(4).setCellValue(ResManager.loadKDString("父项编码", "GrossdemandSourceExportPlugin_8", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(4, width);
        firstrow.createCell(5).setCellValue(ResManager.loadKDString("父项辅助属性", "GrossdemandSourceExportPlugin_15", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(5, width);
        firstrow.createCell(6).setCellValue(ResManager.loadKDString("父项配置号", "GrossdemandSourceExportPlugin_9", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(6, width);
        firstrow.createCell(7).setCellValue(ResManager.loadKDString("需求类型", "GrossdemandSourceExportPlugin_10", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(7, width);
        firstrow.createCell(8).setCellValue(ResManager.loadKDString("数量", "GrossdemandSourceExportPlugin_11", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(8, width);
        firstrow.createCell(9).setCellValue(ResManager.loadKDString("产品型号", "GrossdemandSourceExportPlugin_12", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(9, width);
        // PBOM is written as a literal, not a localized string.
        firstrow.createCell(10).setCellValue("PBOM");
        sheet.setColumnWidth(10, width);
        firstrow.createCell(11).setCellValue(ResManager.loadKDString("编码分类", "GrossdemandSourceExportPlugin_13", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(11, width);
    }
}
