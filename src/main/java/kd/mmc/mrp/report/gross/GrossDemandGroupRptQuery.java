/*
 * Builds a gross demand report for one pegging record (mrp_peginfodata). query loads the record's
 * supply entries for the chosen materials, grouped and summed per material, requirement source,
 * configured code, auxiliary property and date. dealData then buckets those quantities into week
 * or month periods plus a running total. For each material combination the result holds a total
 * row followed by one row per requirement source, with one string column per period. The period
 * names pass from query to getColumns through a thread-local list, so getColumns must run on the
 * same thread after query, and it clears the list once the columns are added.
 */
package kd.mmc.mrp.report.gross;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.entity.gross.MaterialInfo;
import kd.mmc.mrp.common.entity.gross.RequireTypeSummaryEntity;

public class GrossDemandGroupRptQuery extends AbstractReportListDataPlugin {

    /**
     * Carries the period column names from query to getColumns on the same thread. It is static,
     * so all instances share the slot, but each thread sees only its own list.
     */
    private static ThreadLocal<List<String>> threadLocal = new ThreadLocal<List<String>>();

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        FilterInfo filter = param.getFilter();

        DynamicObjectCollection dynamicObjectCollection = filter.getDynamicObjectCollection("material");
        // Distinct material ids picked in the filter. They limit the query and drive the
        // per-material loop in dealData.
        Set<Long> materialIdSet = new HashSet<>();
        for (DynamicObject material: dynamicObjectCollection) {
            materialIdSet.add(material.getLong("id"));
        }
        Set<MaterialInfo> materialInfos = new HashSet<>(materialIdSet.size());
        DataSet dataSet = getAllData(filter, materialIdSet);
        // Start and end period numbers arrive as strings and are parsed here, so a non-numeric
        // value makes Integer.valueOf throw.
        Integer starttime = Integer.valueOf(filter.getString("starttime"));
        Integer endtime = Integer.valueOf(filter.getString("endtime"));
        List<String> columns = new ArrayList<>();
        Map<MaterialInfo, Set<String>> requireTypeMap = new HashMap<>();
        // Besides returning the summary map, dealData fills columns, requireTypeMap and
        // materialInfos. If the pegging record has no dated entry, all of them stay empty.
        Map<MaterialInfo, Map<String, RequireTypeSummaryEntity>> summaryMap = dealData(filter, materialIdSet, dataSet, columns, requireTypeMap, starttime, endtime, materialInfos);
        // The grouped data set can be closed here because dealData works only on copies of it.
        dataSet.close();
        // Stored before the fields are built, because getColumns later reads this same list
        // object.
        threadLocal.set(columns);
        ArrayList<Field> fields = new ArrayList<>();
        // Four fixed columns come first, so period column i sits at index 4 + i in each row array.
        fields.add(new Field("cmaterial_1", DateType.StringType, true));
        fields.add(new Field("auxproperty_1", DateType.StringType, true));
        fields.add(new Field("configuredcode_1", DateType.StringType, true));
        fields.add(new Field("requiresource_1", DateType.StringType, true));
        int n = columns.size();
        for (int i = 0; i < n; i++) {
            fields.add(new Field(columns.get(i), DateType.StringType, true));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        // The HashSet's iteration order decides the material order in the report. Within one
        // material, the sum row is appended before its requirement-source rows.
        for (MaterialInfo materialInfo : materialInfos) {
            if (!summaryMap.containsKey(materialInfo)) {
                continue;
            }
            Long materialId = materialInfo.getMaterialId();
            Long configuredcode = materialInfo.getConfiguredcode();
            Long auxproperty = materialInfo.getAuxproperty();
            Map<String, RequireTypeSummaryEntity> materialMap = summaryMap.get(materialInfo);
            Set<String> requireTypeSet = requireTypeMap.get(materialInfo);
            // Keys inside a material's map are the material id joined with "sum" for the total
            // entity, or with the requirement source for a source entity. For example, id 1001
            // gives "1001sum".
            RequireTypeSummaryEntity requireTypeSummaryEntity = materialMap.get(materialId + "sum");
            Object[] values = new Object[fields.size()];
            // For the total row, the requirement-source column holds the localized total label
            // that the entity was built with.
            values[0] = requireTypeSummaryEntity.getMaterialId();
            values[1] = auxproperty;
            values[2] = configuredcode;
            values[3] = requireTypeSummaryEntity.getRequireResource();
            // The entity's date list is built from the same period count and start as the column
            // list, so the indexes line up. Each listed name is expected to have a quantity in the
            // map.
            int dateCount = requireTypeSummaryEntity.getDateList().size();
            for (int i = 0; i < dateCount; i++) {
                String name = requireTypeSummaryEntity.getDateList().get(i);
                // Rounded to two places with ties going down, then trailing zeros are stripped:
                // 12.345 becomes "12.34", 3.10 becomes "3.1" and 5.00 becomes "5".
                values[4 + i] = requireTypeSummaryEntity.getQtyMap().get(name).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
            }
            builder.append(values);
            // Adds one row per requirement source seen for this combination, in the same layout as
            // the total row.
            for (String key : requireTypeSet) {
                requireTypeSummaryEntity = materialMap.get(materialId + key);
                values = new Object[fields.size()];
                values[0] = requireTypeSummaryEntity.getMaterialId();
                values[1] = auxproperty;
                values[2] = configuredcode;
                values[3] = requireTypeSummaryEntity.getRequireResource();
                dateCount = requireTypeSummaryEntity.getDateList().size();
                for (int i = 0; i < dateCount; i++) {
                    String name = requireTypeSummaryEntity.getDateList().get(i);
                    values[4 + i] = requireTypeSummaryEntity.getQtyMap().get(name).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
                }
                builder.append(values);
            }
        }
        return builder.build();
    }

    /**
     * 处理数据
     */
    private Map<MaterialInfo, Map<String, RequireTypeSummaryEntity>> dealData(FilterInfo filter, Set<Long> materialIdSet,
        DataSet dataSet, List<String> columns,
        Map<MaterialInfo, Set<String>> requireTypeMap, Integer starttime, Integer endtime, Set<MaterialInfo> materialInfos) {

        Map<MaterialInfo, Map<String, RequireTypeSummaryEntity>> summaryMap = new HashMap<>();

        // The radio value "1" selects weekly periods; any other value gives monthly periods.
        boolean isWeek = "1".equals(filter.getString("radiogroupfield"));

        Calendar periodStart = Calendar.getInstance();
        // Fetches only the entry with the earliest supply date (ascending sort, limit 1), together
        // with the record's create time.
        DynamicObjectCollection datas = QueryServiceHelper.query("mrp_peginfodata", "id,createtime,entryentity.supplydate",
            new QFilter[] {new QFilter("id", "=", filter.getLong("id")), new QFilter("entryentity.supplydate", "is not null", "")},
            "entryentity.supplydate asc", 1);
        if (datas != null && datas.size() > 0) {
            Date createTime = datas.get(0).getDate("createtime");
            Date supplydate = datas.get(0).getDate("entryentity.supplydate");
            if (supplydate == null) {
                return summaryMap;
            }
            // The base date is the create time when it is earlier than the earliest supply date;
            // otherwise it is that supply date.
            if (createTime != null && supplydate != null && createTime.compareTo(supplydate) < 0) {
                periodStart.setTime(createTime);
            } else {
                periodStart.setTime(supplydate);
            }
            // Moves the base date forward by starttime - 1 weeks, or months in month mode. For
            // example, starttime 3 starts two weeks after the base date.
            periodStart.add(isWeek ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, starttime - 1);
            // The period count is endtime - (starttime - 1), so starttime 3 and endtime 6 give
            // four periods. The column list is filled only while it is still empty.
            if (columns.size() == 0) {
                columns.addAll(
                    new RequireTypeSummaryEntity(isWeek, endtime - (starttime - 1), periodStart.getTime(), 0L, 0L, "")
                        .getDateList());
            }

            // Each material filters its own copy of the data set, so iterating never consumes the
            // shared input.
            try (DataSet d = dataSet.copy()) {
                for (Long materialId : materialIdSet) {
                    DataSet da = d.copy().filter("cmaterial_1 = " + materialId);
                    if (da.hasNext()) {
                    for (Row row : da) {
                        Date date = row.getDate("supplydate");
                        String requireResource = row.getString("requiresource_1");
                        Long configuredcode = row.getLong("configuredcode_1");
                        Long auxproperty = row.getLong("auxproperty_1");
                        // Grouping by MaterialInfo as a map key and set element depends on its
                        // equals and hashCode.
                        MaterialInfo materialInfo = new MaterialInfo(materialId,configuredcode,auxproperty);
                        materialInfos.add(materialInfo);
                        Map<String, RequireTypeSummaryEntity> materialConfiguredcodeMap = summaryMap.computeIfAbsent(materialInfo, k -> new HashMap<>());
                        BigDecimal qty = row.getBigDecimal("supplyqty");
                        // The first row of each combination creates the total entity with that
                        // row's configured code, and every later row reuses it.
                        RequireTypeSummaryEntity sumEntity = materialConfiguredcodeMap.computeIfAbsent(materialId + "sum",
                                k -> new RequireTypeSummaryEntity(isWeek, endtime - (starttime - 1), periodStart.getTime(), materialId, configuredcode,
                                    ResManager.loadKDString("合计", "GrossDemandGroupRptQuery_0", "mmc-mrp-report", new Object[0])));
                        RequireTypeSummaryEntity requireEntity = materialConfiguredcodeMap.computeIfAbsent(materialId + requireResource,
                            k -> new RequireTypeSummaryEntity(isWeek, endtime - (starttime - 1), periodStart.getTime(), materialId, configuredcode,requireResource));
                        Set<String> requireTypes = requireTypeMap.computeIfAbsent(materialInfo, k -> new HashSet<>());
                        requireTypes.add(requireResource);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        if (isWeek) {
                            // 按周汇总：归到所在周的周一
                            cal.setFirstDayOfWeek(Calendar.MONDAY);
                            // Calendar numbers Sunday 1 through Saturday 7. Mapping Sunday to 8
                            // and adding Monday (2) minus the day moves any date back to its
                            // Monday: Wednesday (4) goes back two days and Sunday goes back six.
                            int day = cal.get(Calendar.DAY_OF_WEEK);
                            if (day == Calendar.SUNDAY) {
                                day = 8;
                            }
                            cal.add(Calendar.DATE, cal.getFirstDayOfWeek() - day);

                            // The weekly key is year/month/day, with a one-based month and no zero
                            // padding.
                            String dateString = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
                                + cal.get(Calendar.DAY_OF_MONTH);
                            // Only keys the entity already holds are updated, so supply dates
                            // outside the generated periods add to neither a period nor the total.
                            // The same row amount goes into both the source entity and the
                            // material total.
                            if (requireEntity.getQtyMap().containsKey(dateString)) {
                                requireEntity.getQtyMap().put(dateString, qty.add(requireEntity.getQtyMap().get(dateString)));
                                sumEntity.getQtyMap().put(dateString, qty.add(sumEntity.getQtyMap().get(dateString)));
                                requireEntity.getQtyMap().put("total", qty.add(requireEntity.getQtyMap().get("total")));
                                sumEntity.getQtyMap().put("total", qty.add(sumEntity.getQtyMap().get("total")));
                            }
                        } else {
                            // The monthly key is year/month, with a one-based month and no zero
                            // padding.
                            String monthOfYear = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1);
                            if (requireEntity.getQtyMap().containsKey(monthOfYear)) {
                                requireEntity.getQtyMap().put(monthOfYear, qty.add(requireEntity.getQtyMap().get(monthOfYear)));
                                sumEntity.getQtyMap().put(monthOfYear, qty.add(sumEntity.getQtyMap().get(monthOfYear)));
                                requireEntity.getQtyMap().put("total", qty.add(requireEntity.getQtyMap().get("total")));
                                sumEntity.getQtyMap().put("total", qty.add(sumEntity.getQtyMap().get("total")));
                            }
                        }

                    }
                    }
                    // Closes this material's filtered copy before the next material is processed.
                    da.close();
                }
            }
        }

        return summaryMap;
    }

    /**
     * 获取所有数据
     */
    private DataSet getAllData(FilterInfo filter, Set<Long> materialIdSet) {
        StringBuilder sql = new StringBuilder();

        // The aliases ending in _1 match the field names read by dealData and used in the report
        // row layout.
        sql.append("entryentity.supplymaterial cmaterial_1,");
        sql.append("entryentity.supplyauxpty auxproperty_1,");
        sql.append("entryentity.requirebilltpye requiresource_1,");
        sql.append("entryentity.supplyqty supplyqty,");
        sql.append("entryentity.supplydate supplydate,");
        sql.append("entryentity.configuredcodesup configuredcode_1");

        long id = filter.getLong("id");
        QFilter qf1 = new QFilter("id", "=", id);
        QFilter qf2 = new QFilter("entryentity.supplydate", "is not null", "");
        // Reads only those entries of the filtered pegging record that belong to the selected
        // materials and have a supply date.
        QFilter qf3 = new QFilter("entryentity.supplymaterial", "in",
            materialIdSet);
        // Grouping on all five keys collapses entries that share material, source, configured
        // code, auxiliary property and date into one row with their supplyqty summed.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_peginfodata",
                sql.toString(), new QFilter[] {qf1, qf2, qf3}, null)
                .groupBy(new String[] {"cmaterial_1", "requiresource_1", "configuredcode_1", "auxproperty_1", "supplydate"}).sum("supplyqty")
                .finish();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the period list that query stored on this thread.
        List<String> list = threadLocal.get();
        List<AbstractReportColumn> resultColumns = super.getColumns(columns);
        int n = list.size();
        for (int i = 0; i < n; i++) {
            ReportColumn column = new ReportColumn();
            // The "total" entry gets the localized gross demand summary caption. Each period entry
            // uses its own name, such as a year/month string, as its caption.
            if ("total".equals(list.get(i))) {
                column.setCaption(new LocaleString(
                    ResManager.loadKDString("毛需求汇总", "GrossDemandGroupRptQuery_1", "mmc-mrp-report", new Object[0])));
            } else {
                column.setCaption(new LocaleString(list.get(i)));
            }
            // The field key equals the period name, so the column binds to the same-named field of
            // the data set built in query.
            column.setFieldKey(list.get(i));
            column.setWidth(new LocaleString("80px"));
            column.setFieldType("text");
            column.setZeroShow(true);
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign("right");
            column.setStyle(style);
            resultColumns.add(column);
        }
        // Cleared so a later request on a reused thread does not see these columns. A second call
        // without a new query finds no list.
        threadLocal.remove();
        return resultColumns;
    }
}
