/*
 * Queries mrp_gdd_source_base for one calculation log and applies optional material, parent
 * material, product model and requirement type conditions. Each row is copied into a new data set
 * with the same twelve columns. Both auxiliary property columns are retyped as strings and filled
 * with display text from ReportUtil, based on each row's material and property ids.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.util.ReportUtil;

/**
 * 毛需求来源报表取数：按 GrossdemandSourcePlugin 缓存、引出插件使用的同一组过滤条件查询毛需求来源，
 * 列与引出的默认列相同，辅助属性按其值的名称显示
 */
public class GrossdemandSourceRptQuery extends AbstractReportListDataPlugin {

    /**
     * Positions matter: values are copied by index, and indexes 2 and 5 are the auxiliary property
     * columns that are replaced with text.
     */
    private static final String[] FIELDS = {"caculatelog", "materialcode", "auxproperty", "configuredcode",
            "materialparentcode", "pauxproperty", "pconfiguredcode", "requirementtype", "qty", "productmodel", "pbom",
            "materialgroup"};

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        FilterInfo filter = param.getFilter();
        List<QFilter> filters = new ArrayList<>();
        // The calculation log is required and is matched by its primary key.
        filters.add(new QFilter("caculatelog", "=", filter.getDynamicObject("caculatelogs").getPkValue()));
        addInFilter(filters, "materialcode.id", filter.getDynamicObjectCollection("materialcodes"));
        addInFilter(filters, "materialparentcode.id", filter.getDynamicObjectCollection("materialparentcodes"));
        addInFilter(filters, "productmodel.id", filter.getDynamicObjectCollection("productmodels"));
        String requirementtypes = filter.getString("requirementtypes");
        // Requirement types arrive as one string and pass unchanged into an "in" condition. A null
        // or empty string adds no condition.
        if (requirementtypes != null && requirementtypes.length() > 0) {
            filters.add(new QFilter("requirementtype", "in", requirementtypes));
        }
        DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_gdd_source_base",
                String.join(",", FIELDS), filters.toArray(new QFilter[0]), null);
        // 辅助属性列显示为文本
        Field[] fields = rows.getRowMeta().getFields().clone();
        // The query's field array is cloned, so only the copy changes. Indexes 2 and 5 become
        // strings, and every other column keeps its queried type.
        fields[2] = new Field("auxproperty", DataType.StringType);
        fields[5] = new Field("pauxproperty", DataType.StringType);
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(fields));
        // Closes the queried data set once every row has been copied into the builder.
        try (DataSet source = rows) {
            for (Row row : source) {
                Object[] values = new Object[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    values[i] = row.get(i);
                }
                // A new empty mrp_gdd_source_base object is created for each row and passed to
                // ReportUtil with the field names to look up.
                DynamicObject base = BusinessDataServiceHelper.newDynamicObject("mrp_gdd_source_base");
                // The child's auxiliary property text goes to index 2 and the parent's to index 5.
                values[2] = ReportUtil.getDisplayValueForReport(base, "materialcode", "auxproperty",
                        row.getLong("materialcode"), row.getLong("auxproperty"));
                values[5] = ReportUtil.getDisplayValueForReport(base, "materialparentcode", "pauxproperty",
                        row.getLong("materialparentcode"), row.getLong("pauxproperty"));
                builder.append(values);
            }
        }
        return builder.build();
    }

    /** 多选为空时不加过滤条件 */
    private static void addInFilter(List<QFilter> filters, String property, DynamicObjectCollection selected) {
        if (selected != null && !selected.isEmpty()) {
            // Worked example: selecting materials with ids 11 and 12 gives the condition
            // materialcode.id in [11, 12].
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : selected) {
                ids.add(obj.getPkValue());
            }
            filters.add(new QFilter(property, "in", ids));
        }
    }
}
