package kd.mmc.mrp.report.rpt.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.rpt.impt.util.ExcelEventParser;
import kd.mmc.mrp.report.rpt.impt.util.FctSheetContentHandler;
import kd.mmc.mrp.rpt.entity.BaseDataEntity;

/**
 * Reads a forecast workbook through a {@link ForecastSheetHandle}, checks the rows against the
 * stored plan and the base data, then either reports the row errors or saves the rows.
 *
 * @param <T> the row entity
 */
public abstract class ForcastImportService<T> {

    /**
     * Must be a ForecastImportPlugin. Progress, errors and completion cast to it and throw
     * ClassCastException otherwise.
     */
    private final AbstractFormPlugin formPlugin;
    private final ForecastSheetHandle<T> sheetHandler;

    protected ForcastImportService(AbstractFormPlugin formPlugin, ForecastSheetHandle<T> sheetHandler) {
        this.formPlugin = formPlugin;
        this.sheetHandler = sheetHandler;
    }

    public ForecastSheetHandle<T> getSheetHandler() {
        return sheetHandler;
    }

    public void handleExcel(InputStream inputStream) throws Exception {
        // Stored rows first: the handle matches every file row against them while parsing.
        sheetHandler.setDbData(seletReportData());
        // Progress goes 10 after loading stored rows, 50 after parsing and 70 after base data
        // checks. The dialog sets 100 on completion.
        progress(10);
        new ExcelEventParser(inputStream).setHandler(new FctSheetContentHandler(16) {
            @Override
            protected void endRow(int rowNum) {
                // Cells are keyed by their position in rows, e.g. the third cell under key 2.
                Map<Integer, String> data = new HashMap<>(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    data.put(i, rows.get(i));
                }
                sheetHandler.handleRow(new SheetHandler.ParsedRow(rowNum, data));
            }
        }).parse();
        progress(50);

        Map<String, Map<String, BaseDataEntity>> baseDatas = loadBaseDatas(sheetHandler.getBaseDatas());
        // Base data is checked only after the whole file is parsed. Each entity is queried once
        // for all numbers collected from the rows.
        for (T data : sheetHandler.getDatas()) {
            checkBaseData(data, baseDatas);
        }
        progress(70);

        Map<Integer, StringJoiner[]> errorMsgs = sheetHandler.getErrorMsgs();
        // Any row error stops the import before saving, so nothing is written unless every row
        // passes.
        if (!errorMsgs.isEmpty()) {
            List<String> errors = new ArrayList<>(errorMsgs.size());
            // One message per row, in row order; duplicates first, then the other errors.
            for (Map.Entry<Integer, StringJoiner[]> entry : new TreeMap<>(errorMsgs).entrySet()) {
                StringJoiner msg = new StringJoiner("\n");
                for (StringJoiner part : entry.getValue()) {
                    // A null part is an error category with no message for this row.
                    if (part != null) {
                        msg.add(part.toString());
                    }
                }
                // The user sees the key plus one: row key 4 shows as 第5行.
                errors.add(String.format(ResManager.loadKDString("第%s行：%s", "ForcastImportService_0", "mmc-mrp-report"),
                        entry.getKey() + 1, msg));
            }
            ((ForecastImportPlugin) formPlugin).addValidateErrors(errors);
            return;
        }
        saveOrUpdateData();
    }

    /**
     * Usable (enabled, audited) base data of each entity with the given numbers: entity ->
     * number -> record.
     */
    private Map<String, Map<String, BaseDataEntity>> loadBaseDatas(Map<String, Set<String>> numbers) {
        // An empty number map gives an empty result without querying.
        Map<String, Map<String, BaseDataEntity>> result = new HashMap<>(numbers.size());
        for (Map.Entry<String, Set<String>> entry : numbers.entrySet()) {
            String entityName = entry.getKey();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("number", "in", entry.getValue()));
            // Usability conditions are added only for properties the entity has: enable must be 1
            // and status C.
            if (type.findProperty("enable") != null) {
                filters.add(new QFilter("enable", "=", "1"));
            }
            if (type.findProperty("status") != null) {
                filters.add(new QFilter("status", "=", "C"));
            }
            Map<String, BaseDataEntity> records = new HashMap<>();
            for (DynamicObject obj : QueryServiceHelper.query(entityName, "id,number,name",
                    filters.toArray(new QFilter[0]))) {
                String number = obj.getString("number");
                // If two usable records share a number, the later one replaces the earlier.
                records.put(number, new BaseDataEntity(obj.getLong("id"), number, obj.getString("name")));
            }
            result.put(entityName, records);
        }
        return result;
    }

    private void progress(int progress) {
        ((ForecastImportPlugin) formPlugin).updateProgress(progress,
                ResManager.loadKDString("正在引入...", "ForcastImportService_1", "mmc-mrp-report"));
    }

    /** The plan's stored rows, each mapped to itself (the handle looks rows up by equality). */
    public abstract Map<T, T> seletReportData();

    /** Checks the base data of a new row and fills its ids; problems go to the handle's errors. */
    public abstract void checkBaseData(T data, Map<String, Map<String, BaseDataEntity>> baseDatas);

    /** Inserts new rows and updates matched ones, then calls {@link #setCompleted(int, int)}. */
    public abstract void saveOrUpdateData();

    /** The rows are saved (addSize inserted, updateSize updated). */
    protected void setCompleted(int addSize, int updateSize) {
        ((ForecastImportPlugin) formPlugin).importCompleted();
    }

    protected void executeSql(String sql, List<Object[]> params, DBRoute dbRoute) {
        // An empty batch never reaches the database.
        if (!params.isEmpty()) {
            DB.executeBatch(dbRoute, sql, params);
        }
    }
}
