/*
 * Builds the outsourced-order rows of a tracking report from two sources: outsourced manufacturing
 * orders (om_mftorder) and outsourced purchase orders (pm_om_purorderbill). query splits the
 * report's om_-prefixed filters into one QFilter copy per entity and collects string conditions
 * for later. getAllData queries both entities, joins each to mrp_cps_priority, unions them and
 * left-joins pm_purorderbill quantities. When sales-order entry ids are supplied, it also keeps
 * only rows traced through mrp_planorder to those entries. dealData then derives the open
 * quantities and the overdue text for each row, getReturnData rebuilds a DataSet with a fixed
 * schema, and CpsTrackRptUtil.sortAndFilter produces the final result.
 */
package kd.mmc.mrp.report.cpstrack;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Report data plugin whose only entry point is query; every other method is a private step it
 * calls in a fixed order.
 */
public class CpsTrackOmMFTOrderRptQuery extends AbstractReportListDataPlugin {
    private static final String BILL_OM_MFTORDER = "om_mftorder";
    private static final String BILL_SM_SALORDER = "sm_salorder";
    private static final String BILL_MRP_PLANORDER = "mrp_planorder";
    private static final String BILL_PM_PURORDERBILL = "pm_purorderbill";
    private static final String BILL_PM_OM_PURORDERBILL = "pm_om_purorderbill";
    /**
     * Key in the custom parameters for a List<Long> of sales-order entry ids; when it is present,
     * the whole query switches to sales-order tracing mode.
     */
    private static final String SMENTRYID  = "smentryid";
    /**
     * Prefix that marks the filter properties belonging to this section of the report; conditions
     * without it are dropped in query.
     */
    private static final String BILL_OM_ = "om_";
    private static final Log logger = LogFactory.getLog(CpsTrackOmMFTOrderRptQuery.class);

    @Override
    public DataSet query(ReportQueryParam param, Object extra) throws Throwable {
        // Start time for the elapsed-milliseconds log written just before returning.
        long starttime = System.currentTimeMillis();
        Map<String, Object> customParam = param.getCustomParam();
        // The manufacturing and purchase lists are kept apart because each holds copies rewritten
        // for its own entity type, and the query methods later append further fixed conditions to
        // them.
        List<QFilter> mftqfFilters = new ArrayList<>(customParam.size());
        List<QFilter> purqfFilters = new ArrayList<>(customParam.size());
        QFilter  salorderFilter = null;
        // A non-null salorderFilter is the switch for sales-order mode: getAllData adds the
        // plan-order and sales-order inner joins, and both query methods require the source to be
        // mrp_planorder.
        if (customParam.get(SMENTRYID) != null){
            List<Long> ids = (List<Long>)customParam.get(SMENTRYID);
            salorderFilter = new QFilter("billentry.id","in",ids);
        }
        MainEntityType mftorderEntityType = EntityMetadataCache.getDataEntityType(BILL_OM_MFTORDER);
        MainEntityType omPurOrderEntityType = EntityMetadataCache.getDataEntityType(BILL_PM_OM_PURORDERBILL);
        FilterInfo filter = param.getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        List<String> exprs = new ArrayList<>(qFilters.size());
        List<String> wheres = new ArrayList<>(qFilters.size());
        // Removal goes through the iterator of the list obtained from the FilterInfo, which avoids
        // a ConcurrentModificationException while conditions of other report sections are
        // discarded.
        for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext(); ) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            if (!property.startsWith(BILL_OM_)){
                iterator.remove();// 去除非 om_ 前缀的过滤条件
                continue;
            }
            // The same source condition is processed once per entity type; dealQFilter works on a
            // copy, so the two results stay independent and sit at the same index in their lists.
            QFilter purqfFilter = dealQFilter(qFilter, exprs, omPurOrderEntityType, wheres);
            QFilter mftqfFilter = dealQFilter(qFilter, exprs, mftorderEntityType, wheres);
            mftqfFilters.add(mftqfFilter);
            purqfFilters.add(purqfFilter);
        }
        // The where expressions gathered in wheres are applied after dealData, to the rebuilt
        // DataSet, so they can refer to columns that only dealData computes, such as
        // om_unreceiveqty or om_excutexception.
        DataSet allData = getAllData(mftqfFilters,purqfFilters,exprs, salorderFilter);
        DataSet dealData = dealData(allData);
        for (String expr : wheres) {
            dealData = dealData.where(expr);
        }
        long endtime = System.currentTimeMillis();
        logger.info("查询采购单据耗时" + (endtime - starttime) + "ms");
        // Final sorting and filtering are delegated with the report key mrp_cps_tracks and the
        // section key om_mftorder.
        return CpsTrackRptUtil.sortAndFilter(param, dealData,"mrp_cps_tracks", "om_mftorder");
    }

    /**
     * Copies the condition, then handles the top-level condition and each nested one from
     * getNests(true) in the same two steps. analysisDealQFilter runs first, while the property
     * still carries the om_ prefix that its switch cases match, and setProperty runs second.
     */
    private QFilter dealQFilter(QFilter qFilter, List<String> exprs,MainEntityType entityType,List<String> wheres) {
        QFilter copyqFilter = qFilter.copy();
        // 处理复杂组合条件
        analysisDealQFilter(copyqFilter,exprs,entityType,wheres);
        CpsTrackRptUtil.setProperty(copyqFilter,entityType,BILL_OM_);
        List<QFilter.QFilterNest> list = copyqFilter.getNests(true);
        for (QFilter.QFilterNest qFilterNest : list) {
            QFilter qf = qFilterNest.getFilter();
            analysisDealQFilter(qf,exprs,entityType,wheres);
            CpsTrackRptUtil.setProperty(qf, entityType, BILL_OM_);
        }
        return copyqFilter;
    }

    /**
     * An om_cpstatus condition is turned into the constant comparison 1 = 1, so it never narrows
     * the query; the om_cpstatus column is filled with an empty string later in dealData. Any
     * other property goes to setWhereFilter together with the shared whereFilters list.
     */
    private void analysisDealQFilter(QFilter qFilter, List<String> exprs,MainEntityType dataEntityType,List<String> whereFilters) {
        String property = qFilter.getProperty();
        switch (property) {
            case BILL_OM_+ "cpstatus":
                qFilter.__setProperty("1");
                qFilter.__setCP("=");
                qFilter.__setValue(1);
                break;
            default:
                CpsTrackRptUtil.setWhereFilter(qFilter, BILL_OM_, whereFilters, dataEntityType);
                break;
        }
    }

    /**
     * 处理订单数据
     * @param dataSet 查询的数据
     * @return 格式化后的报表数据
     */
    private DataSet dealData(DataSet dataSet) {
        // Reads the joined DataSet once, row by row, into maps; the finally block closes the
        // DataSet even when reading a row throws.
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> map = new HashMap<>(28);
                // Null quantities become zero so that the subtractions and comparisons below
                // cannot throw a NullPointerException.
                BigDecimal qty = row.getBigDecimal("om_qty") != null ? row.getBigDecimal("om_qty") : BigDecimal.ZERO;
                BigDecimal planqty = row.getBigDecimal("om_planqty") != null ? row.getBigDecimal("om_planqty") : BigDecimal.ZERO;
                String billname = row.getString("om_billname");

                BigDecimal receiveqty = BigDecimal.ZERO;
                BigDecimal invqty = BigDecimal.ZERO;
                // Received and stocked quantities come from different columns per bill type.
                // Manufacturing rows use om_receiveqty and om_invqty, which the pm_purorderbill
                // left join in getAllData supplies. Purchase rows use their own entry's
                // om_receiveqty2 and om_invqty2. Any other bill name keeps zero.
                if(BILL_OM_MFTORDER.equals(billname)){
                    receiveqty = row.getBigDecimal("om_receiveqty") != null ? row.getBigDecimal("om_receiveqty") : BigDecimal.ZERO;
                    invqty = row.getBigDecimal("om_invqty") != null ? row.getBigDecimal("om_invqty") : BigDecimal.ZERO;
                }else if(BILL_PM_OM_PURORDERBILL.equals(billname)){
                    receiveqty = row.getBigDecimal("om_receiveqty2") != null ? row.getBigDecimal("om_receiveqty2") : BigDecimal.ZERO;
                    invqty = row.getBigDecimal("om_invqty2") != null ? row.getBigDecimal("om_invqty2") : BigDecimal.ZERO;
                }
                map.put("omid",row.getLong("omid"));
                map.put("omentryid",row.getLong("omentryid"));
                map.put("om_billname",row.getString("om_billname"));
                map.put("om_billname.name",row.getString("om_billname.name"));
                map.put("om_billno",row.getString("om_billno"));
                map.put("om_billdate",row.getDate("om_billdate"));
                map.put("om_billstatus",row.get("om_billstatus"));
                map.put("om_transactiontype",row.get("om_transactiontype"));
                map.put("om_transactiontype.name",row.get("om_transactiontype.name"));
                map.put("om_transouttypeid",row.get("om_transouttypeid"));
                map.put("om_org",row.get("om_org"));
                map.put("om_org.name",row.get("om_org.name"));
                map.put("om_material",row.get("om_material"));
                map.put("om_material.number",row.get("om_material.number"));
                map.put("om_auxproperty",row.get("om_auxproperty"));
                map.put("om_unit",row.get("om_unit"));
                map.put("om_unit.name",row.get("om_unit.name"));
                map.put("om_qty",qty);
                map.put("om_planqty",planqty);
                map.put("om_planbegintime",row.getDate("om_planbegintime"));
                map.put("om_planendtime",row.getDate("om_planendtime"));
                map.put("om_deliverdate",row.get("om_deliverdate"));
                map.put("om_producedept",row.get("om_producedept"));
                map.put("om_producedept.name",row.get("om_producedept.name"));
                map.put("om_supplier",row.get("om_supplier"));
                map.put("om_supplier.name",row.get("om_supplier.name"));
                map.put("om_orderid",row.get("om_orderid"));
                map.put("om_pmbillno",row.get("om_pmbillno"));
                map.put("om_bom",row.get("om_bom"));
                map.put("om_bomid",row.get("om_bomid"));
                map.put("om_bomversionid",row.get("om_bomversionid"));
                map.put("om_bomversion",row.get("om_bomversion"));
                map.put("om_planstatus",row.getString("om_planstatus"));
                map.put("om_taskstatus",row.getString("om_taskstatus"));
                map.put("om_pickstatus",row.getString("om_pickstatus"));
                map.put("om_bizstatus",row.getString("om_bizstatus"));
                map.put("om_receiveqty",receiveqty);
                // Open quantities are not clamped at zero. For example, qty 100 with receiveqty 30
                // gives om_unreceiveqty 70, while a receipt of 120 would give -20.
                map.put("om_unreceiveqty",qty.subtract(receiveqty));
                map.put("om_invqty",invqty);
                map.put("om_uninvqty",qty.subtract(invqty));
                map.put("om_batchno",row.getString("om_batchno"));
                map.put("om_configuredcode",row.get("om_configuredcode"));
                map.put("om_configuredcode.number",row.get("om_configuredcode.number"));
                map.put("om_tracknumber",row.get("om_tracknumber"));
                map.put("om_tracknumber.number",row.get("om_tracknumber.number"));
                // 判断是否延期未完工
                Date now = new Date();
                now = CpsTrackRptUtil.getCompDate(now);

                Date planendtime = row.getDate("om_planendtime");
                planendtime = CpsTrackRptUtil.getCompDate(planendtime);
                Date deliverdate = row.getDate("om_deliverdate");
                deliverdate = CpsTrackRptUtil.getCompDate(deliverdate);

                if(
                    (BILL_OM_MFTORDER.equals(billname) && (planendtime != null && now.compareTo(planendtime) > 0))
                        || (BILL_PM_OM_PURORDERBILL.equals(billname) && (deliverdate != null && now.compareTo(deliverdate) > 0))){
                    // 未收货数量和未入库数量均大于0
                    if(qty.compareTo(receiveqty) > 0 && qty.compareTo(invqty) > 0){
                        // The message text is loaded through ResManager by key, so it follows the
                        // user's language.
                        map.put("om_excutexception", ResManager.loadKDString("未按时完工",
                            "CpsTrackOmMFTOrderRptQuery_0", "mmc-mrp-report", new Object[0]));
                    }else{
                        map.put("om_excutexception","");
                    }
                }else{
                    map.put("om_excutexception","");
                }

                // A row with no matching mrp_cps_priority record has a null priority and gets 100.
                Integer priority = row.getInteger("om_priority");
                if(priority == null){
                    map.put("om_priority",100);
                }else{
                    map.put("om_priority",priority);
                }
                // Fixed values fill the remaining schema columns. om_project.name is never put
                // into the map, so that column comes out null.
                map.put("om_cpqty",BigDecimal.ZERO);
                map.put("om_cpstatus","");
                map.put("om_llc",0);
                map.put("om_project",0L);
                list.add(map);
            }
        } finally {
            dataSet.close();
        }
        return getReturnData(list);
    }

    /**
     * 获取报表返回集合
     * @param list 格式化后的数据
     * @return 报表返回数据
     */
    private DataSet getReturnData(List<Map<String, Object>> list) {
        // Field names must match the map keys written by dealData exactly: a schema field without
        // a key yields null, and a key without a field is dropped. The field order here sets the
        // column order of the result.
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("omid", DateType.LongType,true));
        fields.add(new Field("omentryid",DateType.LongType,true));
        fields.add(new Field("om_billname",DateType.StringType,true));
        fields.add(new Field("om_billname.name",DateType.StringType,true));
        fields.add(new Field("om_billno",DateType.StringType,true));
        fields.add(new Field("om_billdate",DateType.DateType,true));
        fields.add(new Field("om_billstatus",DateType.StringType,true));
        fields.add(new Field("om_transactiontype",DateType.LongType,true));
        fields.add(new Field("om_transactiontype.name",DateType.StringType,true));
        fields.add(new Field("om_transouttypeid",DateType.StringType,true));
        fields.add(new Field("om_supplier",DateType.LongType,true));
        fields.add(new Field("om_supplier.name",DateType.StringType,true));
        fields.add(new Field("om_orderid",DateType.LongType,true));
        fields.add(new Field("om_pmbillno",DateType.StringType,true));
        fields.add(new Field("om_org",DateType.LongType,true));
        fields.add(new Field("om_org.name",DateType.StringType,true));
        fields.add(new Field("om_material",DateType.LongType,true));
        fields.add(new Field("om_material.number",DateType.StringType,true));
        fields.add(new Field("om_auxproperty",DateType.LongType,true));
        fields.add(new Field("om_unit",DateType.LongType,true));
        fields.add(new Field("om_unit.name",DateType.StringType,true));
        fields.add(new Field("om_qty",DateType.BigDecimalType,true));
        fields.add(new Field("om_planqty",DateType.BigDecimalType,true));
        fields.add(new Field("om_planbegintime",DateType.DateType,true));
        fields.add(new Field("om_planendtime",DateType.DateType,true));
        fields.add(new Field("om_deliverdate",DateType.DateType,true));
        fields.add(new Field("om_producedept",DateType.LongType,true));
        fields.add(new Field("om_producedept.name",DateType.StringType,true));
        fields.add(new Field("om_bom",DateType.StringType,true));
        fields.add(new Field("om_bomid",DateType.LongType,true));
        fields.add(new Field("om_bomversionid",DateType.LongType,true));
        fields.add(new Field("om_bomversion",DateType.StringType,true));
        fields.add(new Field("om_planstatus",DateType.StringType,true));
        fields.add(new Field("om_taskstatus",DateType.StringType,true));
        fields.add(new Field("om_pickstatus",DateType.StringType,true));
        fields.add(new Field("om_bizstatus",DateType.StringType,true));
        fields.add(new Field("om_receiveqty",DateType.BigDecimalType,true));
        fields.add(new Field("om_unreceiveqty",DateType.BigDecimalType,true));
        fields.add(new Field("om_invqty",DateType.BigDecimalType,true));
        fields.add(new Field("om_uninvqty",DateType.BigDecimalType,true));
        fields.add(new Field("om_batchno",DateType.StringType,true));
        fields.add(new Field("om_configuredcode",DateType.LongType,true));
        fields.add(new Field("om_configuredcode.number",DateType.StringType,true));
        fields.add(new Field("om_tracknumber",DateType.LongType,true));
        fields.add(new Field("om_tracknumber.number",DateType.StringType,true));
        fields.add(new Field("om_project",DateType.LongType,true));
        fields.add(new Field("om_project.name",DateType.StringType,true));
        fields.add(new Field("om_excutexception",DateType.StringType,true));
        fields.add(new Field("om_priority", DateType.IntegerType,true));
        fields.add(new Field("om_cpqty",DateType.BigDecimalType,true));
        fields.add(new Field("om_cpstatus",DateType.StringType,true));
        fields.add(new Field("om_llc",DateType.IntegerType,true));
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        // The Algo instance is named after this class, the same name used for the queries.
        Algo algo = Algo.create(this.getClass().getName());

        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        for (Map<String, Object> entry : list) {
            // Each map becomes one row whose values follow the RowMeta field order.
            Object[] values = new Object[fields.size()];
            Field[] field = metas.getFields();
            for (int i = 0; i < field.length; i++) {
                values[i] = entry.get(field[i].getName());
            }
            builder.append(values);
        }
        return builder.build();
    }


    /**
     * 汇总所有的制造订单和采购订单
     * @param omMftQfFilters 制造订单查询过滤条件
     * @param omPurQfFilters 采购订单查询过滤条件
     * @param exprs 过滤条件表达式
     * @param salorderFilter 销售订单过滤条件
     * @return 制造订单和采购订单集合
     */
    private DataSet getAllData(List<QFilter> omMftQfFilters, List<QFilter> omPurQfFilters, List<String> exprs,QFilter salorderFilter) {
        // The union relies on both select lists declaring the same aliases in the same order, so a
        // column added to one query must be added to the other at the same position.
        DataSet mftDataSet = getOmMftOrderData(omMftQfFilters,salorderFilter);
        DataSet purdataSet = getOmPurOrderData(omPurQfFilters, salorderFilter);
        DataSet dataSet = mftDataSet.union(purdataSet);
        // 通过分录id关联采购订单的收货和入库数量
        DataSet pmorderRows = ORM.create().queryDataSet(this.getClass().getName(), "pm_purorderbill", "id pmid,billentry.id pmentryid,billno om_pmbillno,billentry.receiveqty om_receiveqty,billentry.invqty om_invqty ", null);
        dataSet = dataSet.join(pmorderRows, JoinType.LEFT).on("om_orderentryid", "pmentryid")
            .on("om_orderid", "pmid")
            .select(dataSet.getRowMeta().getFieldNames(), pmorderRows.getRowMeta().getFieldNames()).finish();
        // The exprs list is applied here to the joined data, before any sales-order narrowing.
        for (String expr : exprs) {
            dataSet = dataSet.where(expr);
        }

        // Without sales-order ids, the union with purchase quantities is the final data for
        // dealData.
        if(salorderFilter == null){
            return dataSet;
        }
        // Plan-order ids are converted to text so they can be compared with om_sourceentryseq,
        // which holds text on both sides of the union.
        DataSet planorderRows = ORM.create().queryDataSet(this.getClass().getName(), "mrp_planorder", "to_char(id) planid,demandbillid,demandbillentryid", new QFilter[]{new QFilter("demandbillentity", "=", "sm_salorder")});
        DataSet salorderRows = ORM.create().queryDataSet(this.getClass().getName(), "sm_salorder", "id smid, to_char(billentry.id) smentryid", new QFilter[]{salorderFilter});
        // Both joins are inner joins: a row survives only when its source is a plan order whose
        // demand comes from sm_salorder and whose demand entry id equals one of the requested
        // sales-order entries.
        dataSet = dataSet.join(planorderRows, JoinType.INNER).on("om_sourceentryseq", "planid").select(dataSet.getRowMeta().getFieldNames(), planorderRows.getRowMeta().getFieldNames()).finish();
        dataSet = dataSet.join(salorderRows, JoinType.INNER).on("demandbillentryid", "smentryid").select(dataSet.getRowMeta().getFieldNames(), salorderRows.getRowMeta().getFieldNames()).finish();

        return dataSet;
    }

    /**
     * 获取采购订单
     * @param omPurQfFilters 采购订单的过滤条件
     * @param qFilter 销售订单过滤条件，不为空时只取来源为计划订单的数据
     * @return 采购订单数据集合
     */
    private DataSet getOmPurOrderData(List<QFilter> omPurQfFilters,QFilter qFilter) {
        // Selects purchase-order entry fields under the shared om_ aliases; the constant columns
        // fill fields that purchase orders do not carry, so the layout matches getOmMftOrderData.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BILL_PM_OM_PURORDERBILL);
        StringBuilder sql = new StringBuilder();
        sql.append("id omid,");
        sql.append("billentry.id omentryid,");
        // The bill key and the entity's display name in the current locale are embedded as quoted
        // literals, so every row carries them.
        sql.append("'").append(BILL_PM_OM_PURORDERBILL).append("' om_billname,");
        sql.append("'").append(dataEntityType.getDisplayName().getLocaleValue()).append("' om_billname.name,");
        sql.append("billno om_billno,");
        sql.append("biztime om_billdate,");
        sql.append("billstatus om_billstatus,");
        sql.append("0 om_transactiontype,");
        sql.append("'' om_transactiontype.name,");
        sql.append("transouttypeid om_transouttypeid,");
        sql.append("org om_org,");
        sql.append("org.name om_org.name,");
        sql.append("supplier om_supplier,");
        sql.append("supplier.name om_supplier.name,");
        sql.append("billentry.material.masterid om_material,");
        sql.append("billentry.material.masterid.number om_material.number,");
        sql.append("billentry.auxpty om_auxproperty,");
        sql.append("billentry.unit om_unit,");
        sql.append("billentry.unit.name om_unit.name,");
        sql.append("billentry.baseqty om_baseqty,");
        sql.append("billentry.qty om_qty,");
        sql.append("0 om_planqty,");
        sql.append("null om_planbegintime,");
        sql.append("null om_planendtime,");
        sql.append("billentry.deliverdate om_deliverdate,");
        sql.append("0 om_producedept,");
        sql.append("'' om_producedept.name,");
        sql.append("0 om_orderid,");
        sql.append("0 om_orderentryid,");
        sql.append("billentry.bomid om_bomid,");
        sql.append("billentry.bomname om_bom,");
        sql.append("billentry.bomversion om_bomversionid,");
        sql.append("billentry.bomversionname om_bomversion,");
        sql.append("'' om_planstatus,");
        sql.append("'' om_taskstatus,");
        sql.append("billentry.pickstatus om_pickstatus,");
        sql.append("billentry.invqty om_invqty2,");
        sql.append("billentry.receiveqty om_receiveqty2,");
        sql.append("'' om_bizstatus,");
        // The source bill id is converted to text to match the plan-order id in the sales-order
        // join.
        sql.append("to_char(billentry.srcbillid) om_sourceentryseq,");
        sql.append("billentry.batchno om_batchno,");
        sql.append("billentry.configuredcode om_configuredcode,");
        sql.append("billentry.configuredcode.number om_configuredcode.number,");
        sql.append("billentry.tracknumber om_tracknumber,");
        sql.append("billentry.tracknumber.number om_tracknumber.number ");
        // The conditions are appended to the caller's list, which query built, so that list grows
        // with these fixed conditions on every call. The source-entity condition applies only in
        // sales-order mode, while the row close and row terminate conditions always apply.
        if(qFilter != null){
            omPurQfFilters.add(new QFilter("billentry.srcbillentity", "=",BILL_MRP_PLANORDER));
        }
        omPurQfFilters.add(new QFilter("billentry.rowclosestatus", "=","A"));
        omPurQfFilters.add(new QFilter("billentry.rowterminatestatus", "=","A"));
        // Rows are ordered by bill number before the priority join.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BILL_PM_OM_PURORDERBILL,
                sql.toString(), omPurQfFilters.toArray(new QFilter[0]), null).orderBy(new String[]{"om_billno"});

        // 关联优先级
        DataSet priorityRows = ORM.create().queryDataSet(this.getClass().getName(), "mrp_cps_priority", "orderid,orderentryid,billentity,priority om_priority", null);
        // The priority join also matches om_billname against billentity, so a priority record
        // applies only to an entry of the same bill type with the same ids.
        dataSet = dataSet.join(priorityRows, JoinType.LEFT).on("omid", "orderid")
                .on("omentryid", "orderentryid")
                .on("om_billname", "billentity")
                .select(dataSet.getRowMeta().getFieldNames(), priorityRows.getRowMeta().getFieldNames()).finish();
        return dataSet;
    }


    /**
     * 获取制造订单数据
     * @param omMftQfFilters 制造订单过滤条件
     * @param qFilter 销售订单过滤条件，不为空时只取来源为计划订单的数据
     * @return 制造订单集合
     */
    private DataSet getOmMftOrderData(List<QFilter> omMftQfFilters,QFilter qFilter) {
        // Mirrors getOmPurOrderData for manufacturing orders, reading entry fields from
        // treeentryentity. This side leaves om_deliverdate null and sets the *2 quantities to
        // zero, since its receipt quantities come from the later join on om_orderid and
        // om_orderentryid.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BILL_OM_MFTORDER);
        StringBuilder sql = new StringBuilder();
        sql.append("id omid,");
        sql.append("treeentryentity.id omentryid,");
        sql.append("'").append(BILL_OM_MFTORDER).append("' om_billname,");
        sql.append("'").append(dataEntityType.getDisplayName().getLocaleValue()).append("' om_billname.name,");
        sql.append("billno om_billno,");
        sql.append("billdate om_billdate,");
        sql.append("billstatus om_billstatus,");
        sql.append("transactiontype om_transactiontype,");
        sql.append("transactiontype.name om_transactiontype.name,");
        sql.append("'' om_transouttypeid,");
        sql.append("org om_org,");
        sql.append("org.name om_org.name,");
        sql.append("treeentryentity.supplier om_supplier,");
        sql.append("treeentryentity.supplier.name om_supplier.name,");
        sql.append("treeentryentity.material.masterid om_material,");
        sql.append("treeentryentity.material.masterid.number om_material.number,");
        sql.append("treeentryentity.auxproperty om_auxproperty,");
        sql.append("treeentryentity.unit om_unit,");
        sql.append("treeentryentity.unit.name om_unit.name,");
        sql.append("treeentryentity.baseqty om_baseqty,");
        sql.append("treeentryentity.qty om_qty,");
        sql.append("treeentryentity.planqty om_planqty,");
        sql.append("treeentryentity.planbegintime om_planbegintime,");
        sql.append("treeentryentity.planendtime om_planendtime,");
        sql.append("null om_deliverdate,");
        sql.append("treeentryentity.producedept om_producedept,");
        sql.append("treeentryentity.producedept.name om_producedept.name,");
        sql.append("treeentryentity.orderid om_orderid,");
        sql.append("treeentryentity.orderentryid om_orderentryid,");
        sql.append("treeentryentity.bomid om_bomid,");
        sql.append("treeentryentity.bomid.number om_bom,");
        sql.append("treeentryentity.bomid.version.id om_bomversionid,");
        sql.append("treeentryentity.bomid.version.name om_bomversion,");
        sql.append("treeentryentity.planstatus om_planstatus,");
        sql.append("treeentryentity.taskstatus om_taskstatus,");
        sql.append("treeentryentity.pickstatus om_pickstatus,");
        sql.append("0 om_invqty2,");
        sql.append("0 om_receiveqty2,");
        sql.append("treeentryentity.bizstatus om_bizstatus,");
        sql.append("treeentryentity.sourceentryseq om_sourceentryseq,");
        sql.append("treeentryentity.batchno om_batchno,");
        sql.append("treeentryentity.configuredcode om_configuredcode,");
        sql.append("treeentryentity.configuredcode.number om_configuredcode.number,");
        sql.append("treeentryentity.tracknumber om_tracknumber,");
        sql.append("treeentryentity.tracknumber.number om_tracknumber.number ");
        // The exclusion on treeentryentity.bizstatus always applies; the source-bill-type
        // condition is added only in sales-order mode.
        omMftQfFilters.add(new QFilter("treeentryentity.bizstatus", "!=", "C"));
        if(qFilter != null){
            omMftQfFilters.add(new QFilter("treeentryentity.sourcebilltype", "=",BILL_MRP_PLANORDER));
        }
        // As on the purchase side, rows are ordered by bill number and then left-joined to
        // mrp_cps_priority on order id, entry id and bill type.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BILL_OM_MFTORDER,
                sql.toString(), omMftQfFilters.toArray(new QFilter[0]), null).orderBy(new String[]{"om_billno"});
        // 关联优先级
        DataSet priorityRows = ORM.create().queryDataSet(this.getClass().getName(), "mrp_cps_priority", "orderid,orderentryid,billentity,priority om_priority", null);
        dataSet = dataSet.join(priorityRows, JoinType.LEFT).on("omid", "orderid")
                .on("omentryid", "orderentryid")
                .on("om_billname", "billentity")
                .select(dataSet.getRowMeta().getFieldNames(), priorityRows.getRowMeta().getFieldNames()).finish();
        return dataSet;
    }
}
