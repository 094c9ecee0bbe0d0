/*
 * Runs a report that turns the filter panel into query conditions, reads plan entries with their
 * sub-entry rows from mrp_rpt_decuments_datas, and reshapes them through RptUtils.getNewDataSet
 * using the fixed fields, their types and COLUMNMAP. It then drops rows without a material,
 * applies the header filter, joins in a per-entry total quantity and sorts. getColumns reads
 * COLUMNMAP, which only query assigns, so query must run first on the same instance. getColumns
 * turns each map entry into an extra quantity column next to the platform's own columns.
 */
package kd.mmc.mrp.report.rpt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.util.FilterDUtils;
import kd.mmc.mrp.rpt.util.RptUtils;

/**
 * @desc 供料计划查询报表
 */
public class DocumentsPlanQueryPlugin extends AbstractReportListDataPlugin {


    /**
     * Prefix for the name of the first query's data set, so the name is tied to this class.
     */
    private String algoKey = this.getClass().getName();

    /**
     * Keyed by field key with captions as values; being a LinkedHashMap, it keeps insertion order,
     * so the extra columns appear in that order. It is replaced with an empty map on every query
     * call.
     */
    protected Map<String, String> COLUMNMAP;
    //不变字段
    protected static String[] FIXFIELDS = {
            "plannumber",
            "materialid",
            "material",
            "materialname",
            "modelnum",
            "baseunit",
            "supplyorg",
            "supplyorgname",
            "demandmodel",
            "operator",
            "releasestatus",
            "releaseuser",
            "releasetime",
            "iscommitment",
            "modifier",
            "modifytime",
            "goodprodinvqty",
            "defprodinvqty",
            "nonstandardqty",
            "remark",
            "entryid"

    };
    //不变字段类型
    protected static DataType[] FIXFIELDSTYPE = {
            DataType.StringType,
            DataType.LongType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.LongType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.DateType,
            DataType.StringType,
            DataType.StringType,
            DataType.DateType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.StringType,
            DataType.LongType
    };


    /**
     * Query conditions come from getQFilterList and select aliases from getSelectFileds. The same
     * conditions are used twice: once for the detail rows and once for the totals, so both cover
     * the same entries.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //过滤条件
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // 构造查询条件
        List<QFilter> qFilterList = getQFilterList(filterInfo);
        //构造selectSql
        String selectStr = getSelectFileds();
        // A fresh map per call keeps captions from an earlier query out of this one's columns.
        COLUMNMAP = new LinkedHashMap<>(8);
        // 数据查询
        QFilter[] qFilters = qFilterList.toArray(new QFilter[qFilterList.size()]);
        // Ordering by entry id, then sub-entry sequence, then caption keeps each entry's sub-entry
        // rows together and in sequence order.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey + "_mrp_rpt_decuments_datas", "mrp_rpt_decuments_datas", selectStr, qFilters, "entryentity.id,entryentity.subentryentity.sequence,entryentity.subentryentity.fieldcaption");
        if (dataSet != null) {
            // FIXFIELDS and FIXFIELDSTYPE are paired by index and both hold 21 items. For example,
            // index 1 materialid is LongType, index 12 releasetime is DateType and the last item
            // entryid is LongType. Adding a fixed field means adding its type at the same
            // position.
            DataSet resultDataSet = RptUtils.getNewDataSet(this.getClass().getName(), dataSet, FIXFIELDS, FIXFIELDSTYPE, COLUMNMAP);
            if (resultDataSet != null) {
                //不看空数据
                resultDataSet = resultDataSet.filter("material is not null");
                //按表头条件过滤
                resultDataSet = FilterDUtils.HeaderFilter(resultDataSet, filterInfo);

                // The caller's sort info wins; a blank value falls back to sorting by material
                // number.
                String headSortInfo = reportQueryParam.getSortInfo();
                if (StringUtils.isBlank(headSortInfo)) {
                    headSortInfo = "material";
                }

                // 按分录汇总合计数量
                DataSet sumDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_rpt_decuments_datas", "id,entryentity.id,entryentity.subentryentity.fieldvalue", qFilters, null);
                // Sums every sub-entry value of an entry into totalqty. An entry with sub-entry
                // values 3 and 5 gets 8.
                sumDataSet = sumDataSet.groupBy(new String[]{"entryentity.id"}).sum("entryentity.subentryentity.fieldvalue", "totalqty").finish();
                // The left join keeps every report row. An entry with no sub-entry rows gets no
                // match, so its totalqty stays null. The select list is all current fields plus
                // totalqty, so the joined entry id is not carried over.
                resultDataSet = resultDataSet.leftJoin(sumDataSet).on("entryid", "entryentity.id").select(ArrayUtils.addAll(resultDataSet.getRowMeta().getFieldNames(), new String[]{"totalqty"})).finish();
                // Sorted after the join, whose result need not keep the order of its left side.
                resultDataSet = resultDataSet.orderBy(new String[]{headSortInfo});
            }

            // Can be null only when getNewDataSet returned null.
            return resultDataSet;
        }
        // Reached only when the first query returned null, so this returns null.
        return dataSet;
    }

    /**
     * Starts from the platform's column definitions, then freezes the identifying columns. It
     * appends one column per COLUMNMAP entry, which holds whatever the last query call put there.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        //使用平台加载列头定义
        List<AbstractReportColumn> cols = super.getColumns(columns);
        for (AbstractReportColumn reportColumn : cols) {
            // The cast assumes every platform column is a ReportColumn; a grouped column type
            // would throw ClassCastException here.
            ReportColumn col = (ReportColumn) reportColumn;
            String fieldKey = col.getFieldKey();
            //冻结列
            if (StringUtils.equals("plannumber", fieldKey) ||
                    StringUtils.equals("material", fieldKey) ||
                    StringUtils.equals("materialname", fieldKey) ||
                    StringUtils.equals("supplyorg", fieldKey) ||
                    StringUtils.equals("supplyorgname", fieldKey)) {
                // Frozen columns stay visible while the dynamic quantity columns scroll sideways.
                col.setFreeze(true);
            }
        }

        // Each added column uses the map key as its field key, so it must match a field name in
        // the data set returned by query.
        Iterator<Map.Entry<String, String>> iterator = COLUMNMAP.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String caption = next.getValue();
            ReportColumn newColmun = new ReportColumn();
            newColmun.setFieldKey(key);
            newColmun.setCaption(new LocaleString(caption));
            newColmun.setFieldType("qty");
            // Quantities are shown in each row's base unit, which comes from the baseunit field
            // selected in getSelectFileds.
            newColmun.setMeasureUnitField("baseunit");
            newColmun.setZeroShow(true);
            cols.add(newColmun);
        }
        return cols;
    }

    /**
     * Each alias matches a FIXFIELDS name, which lets the reshaping map columns by name. Every
     * fragment but the last ends with a comma, so a new field must keep that pattern.
     */
    private String getSelectFileds() {
        String selectStr = "planid plannumber,";
        selectStr += "entryentity.id as entryid,";
        selectStr += "entryentity.material materialid,";
        selectStr += "entryentity.material.number material,";
        selectStr += "entryentity.material.baseunit baseunit,";
        selectStr += "entryentity.material.name materialname,";
        selectStr += "entryentity.material.modelnum modelnum,";
        selectStr += "entryentity.supplyorg.number supplyorg,";
        selectStr += "entryentity.supplyorg.name supplyorgname,";
        selectStr += "entryentity.demandmodel demandmodel,";
        selectStr += "entryentity.operator.name operator,";
        selectStr += "entryentity.releasestatus releasestatus,";
        selectStr += "entryentity.releaseuser.name releaseuser,";
        selectStr += "entryentity.releasetime releasetime,";
        selectStr += "entryentity.iscommitment iscommitment,";
        selectStr += "entryentity.modifierfield.name modifier,";
        selectStr += "entryentity.entry_modifytime modifytime,";
        selectStr += "entryentity.goodprodinvqty goodprodinvqty,";
        selectStr += "entryentity.defprodinvqty defprodinvqty,";
        selectStr += "entryentity.nonstandardqty nonstandardqty,";
        selectStr += "entryentity.remark remark,";

        // These four sub-entry fields keep their full paths: key, caption, value and sequence per
        // row, which the reshaping turns into columns.
        selectStr += "entryentity.subentryentity.fieldkey,";
        selectStr += "entryentity.subentryentity.fieldcaption,";
        selectStr += "entryentity.subentryentity.fieldvalue,";
        selectStr += "entryentity.subentryentity.sequence";
        return selectStr;
    }

    /**
     * Each condition is added only when its filter value is set, so an empty filter panel returns
     * an empty list and queries without conditions.
     */
    private List<QFilter> getQFilterList(FilterInfo filterInfo) {
        List<QFilter> qFilterList = new ArrayList<>(8);
        //供料计划
        DynamicObject head_plan = filterInfo.getDynamicObject("head_plan");
        if (head_plan != null) {
            // The plan is matched by its number against planid, not by its id.
            qFilterList.add(new QFilter("planid", "=", head_plan.getString("number")));
        }
        //供料物料
        DynamicObject head_materiel = filterInfo.getDynamicObject("head_materiel");
        if (head_materiel != null) {
            qFilterList.add(new QFilter("entryentity.material", "=", head_materiel.getLong("id")));
        }
        //供料物料型号
        String head_modelnum = filterInfo.getString("head_modelnum");
        if (StringUtils.isNotBlank(head_modelnum)) {
            // Substring match: "A1" matches "XA12" as well as "A1".
            qFilterList.add(new QFilter("entryentity.material.modelnum", "like", "%" + head_modelnum + "%"));
        }
        //供料组织
        DynamicObject head_supplyorg = filterInfo.getDynamicObject("head_supplyorg");
        if (head_supplyorg != null) {
            qFilterList.add(new QFilter("entryentity.supplyorg", "=", head_supplyorg.getLong("id")));
        }
        //需求来源
        String head_demandmodel = filterInfo.getString("head_demandmodel");
        if (StringUtils.isNotBlank(head_demandmodel)) {
            qFilterList.add(new QFilter("entryentity.demandmodel", "=", head_demandmodel));
        }
        //经营人员
        DynamicObject head_operator = filterInfo.getDynamicObject("head_operator");
        if (head_operator != null) {
            qFilterList.add(new QFilter("entryentity.operator", "=", head_operator.getLong("id")));
        }
        //下达状态
        String head_releasestatus = filterInfo.getString("head_releasestatus");
        if (StringUtils.isNotBlank(head_releasestatus)) {
            qFilterList.add(new QFilter("entryentity.releasestatus", "=", head_releasestatus));
        }
        //下达人员
        DynamicObject head_releaseuser = filterInfo.getDynamicObject("head_releaseuser");
        if (head_releaseuser != null) {
            qFilterList.add(new QFilter("entryentity.releaseuser", "=", head_releaseuser.getLong("id")));
        }
        //下达日期
        Date head_releasetime = filterInfo.getDate("head_releasetime");
        if (head_releasetime != null) {
            // The whole chosen day matches, whatever time of day was stored.
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(head_releasetime);
            // Calendar.add rolls over month and year ends, so the 31st gives the 1st of the next
            // month. The range spans 24 hours from the chosen value, including any time part it
            // carries.
            nextDay.add(Calendar.DATE, 1);
            qFilterList.add(new QFilter("entryentity.releasetime", ">=", head_releasetime)
                    .and(new QFilter("entryentity.releasetime", "<", nextDay.getTime())));
        }
        //是否承诺
        String head_iscommitment = filterInfo.getString("head_iscommitment");
        if (StringUtils.isNotBlank(head_iscommitment)) {
            qFilterList.add(new QFilter("entryentity.iscommitment", "=", head_iscommitment));
        }
        // The list is later turned into the QFilter array that both queries in query share.
        return qFilterList;
    }

}
