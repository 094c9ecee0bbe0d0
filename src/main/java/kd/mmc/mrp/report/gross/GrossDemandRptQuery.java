/*
 * Builds a gross demand report from the entries of one mrp_peginfodata record, limited to the
 * materials picked in the filter. query takes grouped entry rows from getAllData and hands them to
 * dealData. dealData sorts each row's supply quantity into weekly or monthly buckets for each
 * child material variant and parent material. It fills the caller's column list, parent-id map,
 * variant set and total map as output parameters. query then turns the buckets into rows with
 * eight fixed columns plus one column per period key. The period keys reach getColumns through a
 * thread-local, so query must run before getColumns on the same thread.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.entity.gross.MaterialInfo;
import kd.mmc.mrp.common.entity.gross.RequireTypeSummaryEntity2;

/**
 * 毛需求报表数据查询
 */

public class GrossDemandRptQuery extends AbstractReportListDataPlugin {

    /**
     * Holds the period column keys from query until getColumns reads and removes them on the same
     * thread; being static, it is shared by all instances but kept apart per thread.
     */
    private static ThreadLocal<List<String>> threadLocal = new ThreadLocal<>();

    @Override
    public DataSet query(ReportQueryParam param, Object object) throws Throwable {
        // The filter's "material" collection supplies the child material ids; every later query
        // and per-material pass is limited to them.
        FilterInfo filter = param.getFilter();
        DynamicObjectCollection dynamicObjectCollection = filter.getDynamicObjectCollection("material");
        Set<Long> materialIdSet = new HashSet<>();
        for (DynamicObject obj : dynamicObjectCollection) {
            materialIdSet.add(obj.getLong("id"));
        }

        // Filled inside dealData with one key per distinct material id, configured code and
        // auxiliary property found in the data.
        Set<MaterialInfo> materialInfos = new HashSet<>(materialIdSet.size());

        //获取所有数据
        DataSet dataSet = getAllData(filter, materialIdSet);

        // Both bounds arrive as strings and are parsed here; a non-numeric value throws
        // NumberFormatException.
        Integer starttime = Integer.valueOf(filter.getString("starttime"));
        Integer endtime = Integer.valueOf(filter.getString("endtime"));

        List<String> columns = new ArrayList<>();
        Map<MaterialInfo, Set<String>> parentMaterialMap = new HashMap<>();   //物料对应上级物料关系
        Map<MaterialInfo, BigDecimal> qtyMap = new HashMap<>();      //合计

        // Besides returning the buckets, dealData fills columns, parentMaterialMap, materialInfos
        // and qtyMap, which the loop below reads.
        Map<MaterialInfo, Map<String, RequireTypeSummaryEntity2>> map = dealData(filter, materialIdSet, dataSet, columns, parentMaterialMap, materialInfos, qtyMap, starttime, endtime);
        // Closed here because dealData works only on copies of this DataSet.
        dataSet.close();

        // Kept for getColumns, which builds the period column headers from these same keys.
        threadLocal.set(columns);

        ArrayList<Field> fields = new ArrayList<>();

        // The eight fixed fields take value positions 0 to 7 in this order, so period values start
        // at index 8.
        fields.add(new Field("cmaterial_2", DateType.StringType, true));
        fields.add(new Field("auxproperty_2", DateType.StringType, true));
        fields.add(new Field("configuredcode_2", DateType.StringType, true));
        fields.add(new Field("pmaterial_2", DateType.StringType, true));
        fields.add(new Field("pauxproperty_2", DateType.StringType, true));
        fields.add(new Field("pconfiguredcode_2", DateType.StringType, true));
        fields.add(new Field("demuser_2", DateType.StringType, true));
        fields.add(new Field("supuser_2", DateType.StringType, true));
        // Each period key becomes its own string field, so the column count comes from the date
        // list of the first entity dealData created.
        int n = columns.size();
        for (int i = 0; i < n; i++) {
            fields.add(new Field(columns.get(i), DateType.StringType, true));
        }


        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        //循环builder
        for (MaterialInfo materialInfo : materialInfos) {

            if (map.containsKey(materialInfo)) {
                BigDecimal qty = qtyMap.get(materialInfo);
                Set<String> parentMaterialIds = parentMaterialMap.get(materialInfo);
                Map<String, RequireTypeSummaryEntity2> materialInfoMap = map.get(materialInfo);
                Long materialId = materialInfo.getMaterialId();
                // One output row is written per parent material of this variant, so a child used
                // by three parents yields three rows.
                for (String key : parentMaterialIds) {
                    // The inner map is keyed by child material id concatenated with parent
                    // material id as built in dealData; parentMaterialIds holds only the parent
                    // ids, so the child id is prefixed here to rebuild the same key.
                    RequireTypeSummaryEntity2 requireTypeSummaryEntity = materialInfoMap.get(materialId + key);
                    Object[] values = new Object[fields.size()];
                    values[0] = requireTypeSummaryEntity.getChildMaterialId();
                    values[1] = materialInfo.getAuxproperty();
                    values[2] = requireTypeSummaryEntity.getConfiguredcode();
                    values[3] = requireTypeSummaryEntity.getParentMaterialId();
                    values[4] = requireTypeSummaryEntity.getPauxproperty();
                    values[5] = requireTypeSummaryEntity.getPconfiguredcode();
                    values[6] = requireTypeSummaryEntity.getDemuser();
                    values[7] = requireTypeSummaryEntity.getSupuser();
                    // Positions past dateCount are left null in the row array.
                    int dateCount = requireTypeSummaryEntity.getDateList().size();
                    for (int i = 0; i < dateCount; i++) {
                        // The first date list position always shows a share, whatever key it
                        // holds: this entity's total_1 times 100 divided by the variant's overall
                        // total, kept to 2 places half-up. Example: total_1 25 of 200 gives 12.5,
                        // shown as "12.5%".
                        if (i == 0) {
                            //计算占总需求的占比
                            if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                                values[8 + i] = requireTypeSummaryEntity.getQtyMap().get("total_1").multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%";
                            } else {
                                values[8 + i] = "0%";
                            }
                        } else {
                            String name = requireTypeSummaryEntity.getDateList().get(i);
                            //保留2位小数，末尾不保留0
                            values[8 + i] = requireTypeSummaryEntity.getQtyMap().get(name).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
                        }
                    }
                    builder.append(values);
                }
            }
        }

        return builder.build();
    }

    private Map<MaterialInfo, Map<String, RequireTypeSummaryEntity2>> dealData(FilterInfo filter, Set<Long> materialIdSet,
                                                                               DataSet dataSet, List<String> columns,
                                                                               Map<MaterialInfo, Set<String>> parentMaterialMap,
                                                                               Set<MaterialInfo> materialInfos,
                                                                               Map<MaterialInfo, BigDecimal> qtyMap, Integer starttime, Integer endtime) {

        Map<MaterialInfo, Map<String, RequireTypeSummaryEntity2>> map = new HashMap<>();

        // A radio value of "1" selects weekly buckets; any other value selects monthly buckets.
        boolean isWeek = "1".equals(filter.getString("radiogroupfield"));

        Calendar periodStart = Calendar.getInstance();

        //根据id取创建时间，最早供应日期
        DynamicObjectCollection datas = QueryServiceHelper.query("mrp_peginfodata", "id,createtime,entryentity.supplydate", new QFilter[]{
                new QFilter("id", "=", filter.getLong("id")), new QFilter("entryentity.supplydate", "is not null", "")
        }, "entryentity.supplydate asc", 1);

        // Only the first row is read, and the query's ascending sort on supply date makes it carry
        // the earliest supply date for this record.
        if (datas != null && datas.size() > 0) {
            Date createTime = datas.get(0).getDate("createtime");
            Date supplydate = datas.get(0).getDate("entryentity.supplydate");
            // Without a supply date no range can be anchored, so an empty map is returned and the
            // report has no data rows.
            if (supplydate == null) {
                return map;
            }
            // The range starts from the earlier of creation time and earliest supply date, then is
            // moved forward by starttime - 1 weeks, or months in monthly mode. Example: starttime 3
            // moves it two weeks ahead.
            if (createTime != null && supplydate != null && createTime.compareTo(supplydate) < 0) {
                periodStart.setTime(createTime);
            } else {
                periodStart.setTime(supplydate);
            }
            periodStart.add(isWeek ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, starttime - 1);

            // The copy is closed by try-with-resources, and each material below filters its own
            // fresh copy, so no material works from rows another pass has already read.
            try (DataSet allRows = dataSet.copy()) {
                for (Long materialId : materialIdSet) {
                    DataSet materialData = allRows.copy().filter("cmaterial_2 = " + materialId);

                    if (materialData.hasNext()) {

                        for (Row row : materialData) {
                            // Parent material and the other ids are read as Long; parentMaterial
                            // is later joined to text to build the parent set and the entity key.
                            Long parentMaterial = row.getLong("pmaterial_2");
                            Long configuredcode = row.getLong("configuredcode_2");
                            Long pconfiguredcode = row.getLong("pconfiguredcode_2");
                            Long auxproperty = row.getLong("auxproperty_2");
                            Long pauxproperty = row.getLong("pauxproperty_2");

                            // One material id can yield several MaterialInfo keys when rows differ
                            // in configured code or auxiliary property.
                            MaterialInfo materialInfo = new MaterialInfo(materialId, configuredcode, auxproperty);
                            materialInfos.add(materialInfo);

                            BigDecimal qty = row.getBigDecimal("total_2");
                            Date date = row.getDate("supplydate");
                            Map<String, RequireTypeSummaryEntity2> materialInfoMap = map.computeIfAbsent(materialInfo, k -> new HashMap<>());
                            Set<String> parentMaterialIds = parentMaterialMap.computeIfAbsent(materialInfo, k -> new HashSet<>());
                            parentMaterialIds.add(parentMaterial + "");
                            // The running total is read before the add and written back below only
                            // when the row falls inside the range.
                            BigDecimal total = qtyMap.computeIfAbsent(materialInfo, k -> BigDecimal.ZERO);
                            String demuser = row.getString("demuser_2");
                            String supuser = row.getString("supuser_2");
                            RequireTypeSummaryEntity2 requireEntity = materialInfoMap.get(materialId + "" + parentMaterial);
                            if (requireEntity == null) {
                                // A new entity gets endtime - (starttime - 1) periods from the
                                // shared periodStart. Example: starttime 3 and endtime 10 give 8
                                // periods.
                                requireEntity = materialInfoMap.computeIfAbsent(materialId + "" + parentMaterial, k -> new RequireTypeSummaryEntity2(isWeek, endtime - (starttime - 1),
                                        periodStart.getTime(), materialId, configuredcode, parentMaterial, pconfiguredcode, demuser, supuser, pauxproperty));
                            }

                            // Operators are only replaced by non-blank values, so a blank later
                            // row keeps the earlier name; configured codes below are overwritten
                            // by each row.
                            if (StringUtils.isNotBlank(demuser)) {
                                requireEntity.setDemuser(demuser);
                            }

                            if (StringUtils.isNotBlank(supuser)) {
                                requireEntity.setSupuser(supuser);
                            }
                            requireEntity.setConfiguredcode(configuredcode);
                            requireEntity.setPconfiguredcode(pconfiguredcode);

                            // Only the first entity's date list fills the columns; every entity in
                            // this call is built with the same period count and start.
                            if (columns.size() == 0) {
                                columns.addAll(requireEntity.getDateList());
                            }
                            //年-周/月
                            Calendar cal = Calendar.getInstance();
                            // date is non-null because getAllData excludes rows with no supply
                            // date.
                            cal.setTime(date);
                            //周
                            if (isWeek) {
                                // Shifts the date back to Monday of its week. Sunday (1) is
                                // treated as 8 so it falls back 6 days, not forward. Example: a
                                // Wednesday (4) moves back 2 days.
                                cal.setFirstDayOfWeek(Calendar.MONDAY);
                                int day = cal.get(Calendar.DAY_OF_WEEK);
                                if (day == Calendar.SUNDAY) {
                                    day = 8;
                                }
                                cal.add(Calendar.DATE, cal.getFirstDayOfWeek() - day);
                                // Week keys are year/month/day with a 1-based month and no zero
                                // padding, and must match the keys in the entity's qtyMap exactly.
                                String dateString = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE);
                                // Rows whose week is not one of the entity's keys lie outside the
                                // range and are dropped from the period value, total_1 and the
                                // variant total alike.
                                if (requireEntity.getQtyMap().containsKey(dateString)) {
                                    // The variant total counts only in-range quantities and is the
                                    // denominator of the share shown in the first column.
                                    qtyMap.put(materialInfo, total.add(qty));
                                    requireEntity.getQtyMap().put(dateString, qty.add(requireEntity.getQtyMap().get(dateString)));
                                    requireEntity.getQtyMap().put("total_1", qty.add(requireEntity.getQtyMap().get("total_1")));
                                }
                            } else {
                                // Month keys are year/month with a 1-based month, matched against
                                // the entity's keys as in the weekly case.
                                String monthOfYear = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1);
                                if (requireEntity.getQtyMap().containsKey(monthOfYear)) {
                                    qtyMap.put(materialInfo, total.add(qty));
                                    requireEntity.getQtyMap().put(monthOfYear, qty.add(requireEntity.getQtyMap().get(monthOfYear)));
                                    requireEntity.getQtyMap().put("total_1", qty.add(requireEntity.getQtyMap().get("total_1")));
                                }
                            }
                        }
                    }
                    // Each per-material filtered DataSet is closed after its pass, even when it
                    // had no rows.
                    materialData.close();
                }
            }
        }
        return map;
    }

    /**
     * Each alias set here matches a column name that dealData reads from the returned rows.
     */
    private DataSet getAllData(FilterInfo filter, Set<Long> materialIdSet) {

        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.supplymaterial cmaterial_2,");  //子项物料编码
        sql.append("entryentity.supplyauxpty auxproperty_2," +  //子项辅助属性
                "entryentity.configuredcodesup configuredcode_2," +  //子项配置代码
                "entryentity.requirematerial pmaterial_2," +    //需求物料
                "entryentity.demandauxpty pauxproperty_2," +  //需求辅助属性
                "entryentity.configuredcodedem pconfiguredcode_2," + //需求配置代码
                "entryentity.requireorg requireorg_2," +  //需求组织
                "entryentity.requireoperator demuser_2," +   //需求操作员
                "entryentity.supplyoperator supuser_2," +   //供应操作员
                "entryentity.supplyqty supplyqty," +
                "entryentity.supplydate supplydate");

        long id = filter.getLong("id");

        QFilter idFilter = new QFilter("id", "=", id);

        QFilter dateNotNullFilter = new QFilter("entryentity.supplydate", "is not null", "");

        // Limits entries to the selected child materials; dealData splits the result per material
        // again.
        QFilter materialFilter = new QFilter("entryentity.supplymaterial", "in", materialIdSet);

        // supplyqty and supplydate are both grouping keys, so only fully identical entries merge
        // and total_2 is supplyqty times their count. Example: two identical entries of 5 give
        // total_2 10.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_peginfodata", sql.toString(), new QFilter[]{idFilter, dateNotNullFilter, materialFilter}, null)
                .groupBy(new String[]{"cmaterial_2", "pmaterial_2", "requireorg_2", "demuser_2", "configuredcode_2", "pconfiguredcode_2", "supuser_2", "supplyqty", "auxproperty_2", "pauxproperty_2", "supplydate"})
                .sum("supplyqty", "total_2").finish();
    }


    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The list is the one query stored on this thread, so query must have run first here.
        List<String> list = threadLocal.get();
        List<AbstractReportColumn> result = super.getColumns(columns);
        int n = list.size();
        for (int i = 0; i < n; i++) {
            ReportColumn reportColumn = new ReportColumn();
            // Only the keys total_1 and pct_1 get localized captions; every other key, such as a
            // period label, is used as its own caption.
            if ("total_1".equals(list.get(i))) {
                reportColumn.setCaption(new LocaleString(ResManager.loadKDString("合计", "GrossDemandRptQuery_0", "mmc-mrp-report", new Object[0])));
            } else if ("pct_1".equals(list.get(i))) {
                reportColumn.setCaption(new LocaleString(ResManager.loadKDString("占比", "GrossDemandRptQuery_1", "mmc-mrp-report", new Object[0])));
            } else {
                reportColumn.setCaption(new LocaleString(list.get(i)));
            }
            // The field key must equal the field name query put in the row meta so each column
            // binds to its values.
            reportColumn.setFieldKey(list.get(i));
            reportColumn.setWidth(new LocaleString("80px"));
            reportColumn.setFieldType("text");
            reportColumn.setZeroShow(true);
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign("right");
            reportColumn.setStyle(style);
            result.add(reportColumn);
        }
        // Removed after use so the list does not stay on a pooled thread and leak into a later
        // request.
        threadLocal.remove();
        return result;
    }
}
