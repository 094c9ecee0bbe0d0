/*
 * Builds the rows of the production work order section of a tracking report. query keeps only the
 * report filters whose property starts with "pom_" and adjusts them. getAllData then reads work
 * order entries from pom_mftorder and left-joins priorities from mrp_cps_priority. When sales
 * order entry ids are passed, it also inner-joins through planned orders to those sales order
 * entries. dealData turns each row into a map with derived quantities, an overdue flag and default
 * values, and getReturnData rebuilds the maps into an in-memory DataSet with a fixed schema, which
 * CpsTrackRptUtil.sortAndFilter finishes.
 */
package kd.mmc.mrp.report.cpstrack;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * 生产工单跟踪报表列表插件
 */
public class CpsTrackPomMFTOrderRptQuery extends AbstractReportListDataPlugin {
    private static ThreadLocal<List<String>> threadLocal = new ThreadLocal<>();
    private static final String BILL_POM_MFTORDER = "pom_mftorder";
    private static final String BILL_SM_SALORDER = "sm_salorder";
    private static final String BILL_MRP_PLANORDER = "mrp_planorder";
    /**
     * Used both as the custom-parameter key that carries sales order entry ids and as the alias of
     * the sales order entry id column in getAllData.
     */
    private static final String SMENTRYID = "smentryid";
    /**
     * Prefix that marks filters belonging to this section; query drops filters without it and
     * hands it to CpsTrackRptUtil to map properties onto pom_mftorder.
     */
    private static final String BILL_POM_ = "pom_";
    private static final Log logger = LogFactory.getLog(CpsTrackPomMFTOrderRptQuery.class);

    @Override
    public DataSet query(ReportQueryParam param, Object args) throws Throwable {
        long starttime = System.currentTimeMillis();
        Map<String, Object> customParam = param.getCustomParam();
        List<QFilter> qfFilters = new ArrayList<>(customParam.size());
        QFilter salorderFilter = null;
        // When present, the parameter is cast to a list of Long ids and becomes a filter on sales
        // order entry ids. That filter is applied to the sales order query in getAllData, not to
        // the work order query.
        if (customParam.get(SMENTRYID) != null) {
            List<Long> ids = (List<Long>) customParam.get(SMENTRYID);
            salorderFilter = new QFilter("billentry.id", "in", ids);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BILL_POM_MFTORDER);
        FilterInfo filter = param.getFilter();
        // Filters without the pom_ prefix are removed from this list through the iterator, so only
        // this section's conditions reach the work order query.
        List<QFilter> qFilters = filter.getQFilters();
        List<String> exprs = new ArrayList<>(qFilters.size());
        List<String> wheres = new ArrayList<>(qFilters.size());
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            if (!property.startsWith(BILL_POM_)) {
                iterator.remove();
                continue;
            }
            // The switch in analysisDealQFilter matches the prefixed property name, so it runs
            // before the filter is handed to CpsTrackRptUtil.setProperty.
            analysisDealQFilter(qFilter, exprs, dataEntityType, wheres);
            CpsTrackRptUtil.setProperty(qFilter, dataEntityType, BILL_POM_);
            // Nested filters get the same two steps, so conditions combined with and/or are
            // handled like top-level ones.
            List<QFilter.QFilterNest> list = qFilter.getNests(true);
            for (QFilter.QFilterNest qFilterNest : list) {
                QFilter qf = qFilterNest.getFilter();
                analysisDealQFilter(qf, exprs, dataEntityType, wheres);
                CpsTrackRptUtil.setProperty(qf, dataEntityType, BILL_POM_);
            }
        }

        qfFilters.addAll(qFilters);
        // qfFilters is passed by reference; getAllData appends its own bizstatus and source-type
        // conditions to it.
        DataSet allData = getAllData(qfFilters, exprs, salorderFilter);

        DataSet dealData = dealData(allData);
        // These expressions run after dealData, on the rebuilt DataSet whose columns include
        // computed fields such as pom_unreportqty and pom_inwaqty.
        for (String expr : wheres) {
            dealData = dealData.where(expr);
        }
        long endtime = System.currentTimeMillis();

        logger.info("查询生产工单耗时" + (endtime - starttime) + "ms");
        // The report name and the pom_mftorder entity are passed so the util can apply the shared
        // sorting and filtering for this section.
        return CpsTrackRptUtil.sortAndFilter(param, dealData, "mrp_cps_tracks", BILL_POM_MFTORDER);
    }

    /**
     * A pom_cpstatus filter is rewritten to the constant condition 1 = 1, so it never restricts
     * the query; dealData sets pom_cpstatus to an empty string for every row. Any other property
     * is passed to CpsTrackRptUtil.setWhereFilter together with the whereFilters list.
     */
    private void analysisDealQFilter(QFilter qFilter, List<String> exprs, MainEntityType dataEntityType, List<String> whereFilters) {
        String property = qFilter.getProperty();
        switch (property) {
            case "pom_cpstatus":
                qFilter.__setProperty("1");
                qFilter.__setCP("=");
                qFilter.__setValue(1);
                break;
            default:
                CpsTrackRptUtil.setWhereFilter(qFilter, BILL_POM_, whereFilters, dataEntityType);
                break;
        }
    }

    /**
     * Reads every row of the joined data into a map, deriving quantities and flags, then builds
     * the result DataSet from the list.
     */
    private DataSet dealData(DataSet dataSet) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> map = new HashMap<>(28);
                // Missing quantities are treated as zero so the arithmetic below never meets null.
                BigDecimal qty = row.getBigDecimal("pom_qty") != null ? row.getBigDecimal("pom_qty") : BigDecimal.ZERO;
                BigDecimal planqty = row.getBigDecimal("pom_planqty") != null ? row.getBigDecimal("pom_planqty") : BigDecimal.ZERO;
                BigDecimal baseqty = row.getBigDecimal("pom_baseqty") != null ? row.getBigDecimal("pom_baseqty") : BigDecimal.ZERO;
                // Rows whose base quantity is zero or missing are dropped, which also keeps the
                // divide in the inbound conversion from hitting zero.
                if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal reportqty = row.getBigDecimal("pom_reportqty") != null ? row.getBigDecimal("pom_reportqty") : BigDecimal.ZERO;
                BigDecimal quainwaqty = row.getBigDecimal("pom_quainwaqty") != null ? row.getBigDecimal("pom_quainwaqty") : BigDecimal.ZERO;
                BigDecimal unquainwaqty = row.getBigDecimal("pom_unquainwaqty") != null ? row.getBigDecimal("pom_unquainwaqty") : BigDecimal.ZERO;
                BigDecimal scrinwaqty = row.getBigDecimal("pom_scrinwaqty") != null ? row.getBigDecimal("pom_scrinwaqty") : BigDecimal.ZERO;
                // Inbound quantities are kept in base units and converted to order units as sum *
                // qty / baseqty, rounded to 10 places with HALF_UP. For example, with qty
                // 10, baseqty 20 and a total inbound of 8, the result is 8 * 10 / 20 = 4.
                BigDecimal inwaqty = (quainwaqty.add(unquainwaqty).add(scrinwaqty)).multiply(qty).divide(baseqty, 10, RoundingMode.HALF_UP);

                map.put("pomid", row.getLong("pomid"));
                map.put("pomentryid", row.getLong("pomentryid"));
                map.put("pom_billno", row.getString("pom_billno"));
                map.put("pom_billdate", row.getDate("pom_billdate"));
                map.put("pom_billstatus", row.get("pom_billstatus"));
                map.put("pom_transactiontype", row.get("pom_transactiontype"));
                map.put("pom_transactiontype.name", row.get("pom_transactiontype.name"));
                map.put("pom_org", row.get("pom_org"));
                map.put("pom_org.name", row.get("pom_org.name"));
                map.put("pom_entrustdept", row.get("pom_entrustdept"));
                map.put("pom_entrustdept.name", row.get("pom_entrustdept.name"));
                map.put("pom_material", row.get("pom_material"));
                map.put("pom_material.number", row.get("pom_material.number"));
                map.put("pom_auxproperty", row.get("pom_auxproperty"));
                map.put("pom_unit", row.get("pom_unit"));
                map.put("pom_unit.name", row.get("pom_unit.name"));
                map.put("pom_qty", qty);
                map.put("pom_planqty", planqty);
                map.put("pom_planbegintime", row.getDate("pom_planbegintime"));
                map.put("pom_planendtime", row.getDate("pom_planendtime"));
                map.put("pom_producedept", row.get("pom_producedept"));
                map.put("pom_producedept.name", row.get("pom_producedept.name"));
                map.put("pom_bomid", row.get("pom_bomid"));
                map.put("pom_bomid.number", row.get("pom_bomid.number"));
                map.put("pom_planstatus", row.getString("pom_planstatus"));
                map.put("pom_taskstatus", row.getString("pom_taskstatus"));
                map.put("pom_pickstatus", row.getString("pom_pickstatus"));
                map.put("pom_bizstatus", row.getString("pom_bizstatus"));
                map.put("pom_reportqty", reportqty);
                // Unreported quantity is qty minus reportqty, for example 10 - 3 = 7; it goes
                // negative if more was reported than ordered.
                map.put("pom_unreportqty", qty.subtract(reportqty));
                map.put("pom_inwaqty", inwaqty);
                // Quantity still to be received uses the converted inbound total; with qty 10 and
                // inwaqty 4 it is 6.
                map.put("pom_uninwaqty", qty.subtract(inwaqty));
                map.put("pom_batchno", row.getString("pom_batchno"));
                map.put("pom_configuredcode", row.get("pom_configuredcode"));
                map.put("pom_configuredcode.number", row.get("pom_configuredcode.number"));
                map.put("pom_tracknumber", row.get("pom_tracknumber"));
                map.put("pom_tracknumber.number", row.get("pom_tracknumber.number"));

                // Both today and the planned end time go through CpsTrackRptUtil.getCompDate
                // before comparison, so the two dates are compared in the same normalized form.
                Date now = new Date();
                now = CpsTrackRptUtil.getCompDate(now);
                Date planendtime = row.getDate("pom_planendtime");
                planendtime = CpsTrackRptUtil.getCompDate(planendtime);
                // No exception is shown when there is no planned end or today is not after it. An
                // overdue entry is flagged only if both reported and inbound quantities are still
                // below qty. For example, with qty 10, reportqty 10 and inwaqty 4, qty is not
                // greater than reportqty, so the flag stays empty.
                if (planendtime == null || now.compareTo(planendtime) <= 0) {
                    map.put("pom_excutexception", "");
                } else if (qty.compareTo(reportqty) > 0 && qty.compareTo(inwaqty) > 0) {
                    // The label text is loaded through ResManager with a resource key so it can be
                    // localized.
                    map.put("pom_excutexception", ResManager.loadKDString("未按时完工", "CpsTrackPomMFTOrderRptQuery_0", "mmc-mrp-report", new Object[0]));
                } else {
                    map.put("pom_excutexception", "");
                }

                // pom_priority comes from the left join with mrp_cps_priority, so entries with no
                // priority row read null here and default to 100.
                Integer priority = row.getInteger("pom_priority");
                if (priority == null) {
                    map.put("pom_priority", 100);
                } else {
                    map.put("pom_priority", priority);
                }

                // Placeholder values fill columns this section does not compute, so every row has
                // a value under each of these schema names.
                map.put("pom_cpqty", BigDecimal.ZERO);
                map.put("pom_cpstatus", "");
                map.put("pom_llc", 0);
                map.put("pom_project", 0L);

                list.add(map);
            }
        } finally {
            // The source DataSet is closed in finally, so it is released even if reading a row
            // throws.
            dataSet.close();
        }

        return getReturnData(list);
    }

    /**
     * The order of the field list defines the column order. Each row's values are looked up by
     * field name in the map, so a name the map lacks, such as pom_project.name, yields null.
     */
    private DataSet getReturnData(List<Map<String, Object>> list) {
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("pomid", DateType.LongType, true));
        fields.add(new Field("pomentryid", DateType.LongType, true));
        fields.add(new Field("pom_billno", DateType.StringType, true));
        fields.add(new Field("pom_billdate", DateType.DateType, true));
        fields.add(new Field("pom_billstatus", DateType.StringType, true));
        fields.add(new Field("pom_transactiontype", DateType.LongType, true));
        fields.add(new Field("pom_transactiontype.name", DateType.StringType, true));
        fields.add(new Field("pom_org", DateType.LongType, true));
        fields.add(new Field("pom_org.name", DateType.StringType, true));
        fields.add(new Field("pom_entrustdept", DateType.LongType, true));
        fields.add(new Field("pom_entrustdept.name", DateType.StringType, true));
        fields.add(new Field("pom_material", DateType.LongType, true));
        fields.add(new Field("pom_material.number", DateType.StringType, true));
        fields.add(new Field("pom_auxproperty", DateType.LongType, true));
        fields.add(new Field("pom_unit", DateType.LongType, true));
        fields.add(new Field("pom_unit.name", DateType.StringType, true));
        fields.add(new Field("pom_qty", DateType.BigDecimalType, true));
        fields.add(new Field("pom_planqty", DateType.BigDecimalType, true));
        fields.add(new Field("pom_planbegintime", DateType.DateType, true));
        fields.add(new Field("pom_planendtime", DateType.DateType, true));
        fields.add(new Field("pom_producedept", DateType.LongType, true));
        fields.add(new Field("pom_producedept.name", DateType.StringType, true));
        fields.add(new Field("pom_bomid", DateType.LongType, true));
        fields.add(new Field("pom_bomid.number", DateType.StringType, true));
        fields.add(new Field("pom_planstatus", DateType.StringType, true));
        fields.add(new Field("pom_taskstatus", DateType.StringType, true));
        fields.add(new Field("pom_pickstatus", DateType.StringType, true));
        fields.add(new Field("pom_bizstatus", DateType.StringType, true));
        fields.add(new Field("pom_reportqty", DateType.BigDecimalType, true));
        fields.add(new Field("pom_unreportqty", DateType.BigDecimalType, true));
        fields.add(new Field("pom_inwaqty", DateType.BigDecimalType, true));
        fields.add(new Field("pom_uninwaqty", DateType.BigDecimalType, true));
        fields.add(new Field("pom_batchno", DateType.StringType, true));
        fields.add(new Field("pom_configuredcode", DateType.LongType, true));
        fields.add(new Field("pom_configuredcode.number", DateType.StringType, true));
        fields.add(new Field("pom_tracknumber", DateType.LongType, true));
        fields.add(new Field("pom_tracknumber.number", DateType.StringType, true));
        fields.add(new Field("pom_project", DateType.LongType, true));
        fields.add(new Field("pom_project.name", DateType.StringType, true));
        fields.add(new Field("pom_excutexception", DateType.StringType, true));
        fields.add(new Field("pom_priority", DateType.IntegerType, true));
        fields.add(new Field("pom_cpqty", DateType.BigDecimalType, true));
        fields.add(new Field("pom_cpstatus", DateType.StringType, true));
        fields.add(new Field("pom_llc", DateType.IntegerType, true));

        // RowMeta fixes the schema once; every appended array must match it in length and order.
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        // The Algo instance is named after this class and supplies the builder for the in-memory
        // result.
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        for (Map<String, Object> entry : list) {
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
     * Selects work order header and entry fields under pom_-prefixed aliases so their names match
     * the properties used by filters and by dealData.
     */
    private DataSet getAllData(List<QFilter> qfFilters, List<String> exprs, QFilter salorderFilter) {
        StringBuilder sql = new StringBuilder();
        sql.append("id pomid,");
        sql.append("treeentryentity.id pomentryid,");
        // A constant column holding "pom_mftorder" lets the priority join match rows on
        // billentity.
        sql.append("'").append(BILL_POM_MFTORDER).append("' pom_billname,");
        sql.append("billno pom_billno,");
        sql.append("billdate pom_billdate,");
        sql.append("billstatus pom_billstatus,");
        sql.append("transactiontype pom_transactiontype,");
        sql.append("transactiontype.name pom_transactiontype.name,");
        sql.append("org pom_org,");
        sql.append("org.name pom_org.name,");
        sql.append("entrustdept pom_entrustdept,");
        sql.append("entrustdept.name pom_entrustdept.name,");
        sql.append("treeentryentity.material.masterid pom_material,");
        sql.append("treeentryentity.material.masterid.number pom_material.number,");
        sql.append("treeentryentity.auxproperty pom_auxproperty,");
        sql.append("treeentryentity.unit pom_unit,");
        sql.append("treeentryentity.unit.name pom_unit.name,");
        sql.append("treeentryentity.baseqty pom_baseqty,");
        sql.append("treeentryentity.qty pom_qty,");
        sql.append("treeentryentity.planqty pom_planqty,");
        sql.append("treeentryentity.planbegintime pom_planbegintime,");
        sql.append("treeentryentity.planendtime pom_planendtime,");
        sql.append("treeentryentity.producedept pom_producedept,");
        sql.append("treeentryentity.producedept.name pom_producedept.name,");
        sql.append("treeentryentity.bomid pom_bomid,");
        sql.append("treeentryentity.bomid.number pom_bomid.number,");
        sql.append("treeentryentity.planstatus pom_planstatus,");
        sql.append("treeentryentity.taskstatus pom_taskstatus,");
        sql.append("treeentryentity.pickstatus pom_pickstatus,");
        sql.append("treeentryentity.bizstatus pom_bizstatus,");
        sql.append("treeentryentity.reportqty pom_reportqty,");
        // The source entry reference is kept so the sales order path can join it to the planned
        // order id.
        sql.append("treeentryentity.sourceentryseq pom_sourceentryseq,");
        sql.append("treeentryentity.quainwaqty pom_quainwaqty,");
        sql.append("treeentryentity.unquainwaqty pom_unquainwaqty,");
        sql.append("treeentryentity.scrinwaqty pom_scrinwaqty,");
        sql.append("treeentryentity.batchno pom_batchno,");
        sql.append("treeentryentity.configuredcode pom_configuredcode,");
        sql.append("treeentryentity.configuredcode.number pom_configuredcode.number,");
        sql.append("treeentryentity.tracknumber pom_tracknumber,");
        // The last field has no trailing comma; a new field added after it must add one here.
        sql.append("treeentryentity.tracknumber.number pom_tracknumber.number ");

        // Entries with business status C are always excluded. The condition is appended to the
        // caller's list, which is then passed to the query.
        qfFilters.add(new QFilter("treeentryentity.bizstatus", "!=", "C"));
        if (salorderFilter != null) {
            // With a sales order filter, only entries sourced from planned orders are kept, since
            // the link to sales orders runs through mrp_planorder.
            qfFilters.add(new QFilter("treeentryentity.sourcebilltype", "=", BILL_MRP_PLANORDER));
        }
        // Rows are ordered by bill number before any join or where step.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BILL_POM_MFTORDER, sql.toString(), qfFilters.toArray(new QFilter[0]), null)
                .orderBy(new String[]{"pom_billno"});

        // The whole priority table is read without a filter, and the left join keeps work order
        // rows that have no priority record.
        DataSet priorityRows = ORM.create().queryDataSet(this.getClass().getName(), "mrp_cps_priority", "orderid,orderentryid,billentity,priority pom_priority", null);
        // A priority row applies only when order id, entry id and bill entity all match; all
        // columns from both sides are kept.
        dataSet = dataSet.join(priorityRows, JoinType.LEFT).on("pomid", "orderid").on("pomentryid", "orderentryid").on("pom_billname", "billentity").select(dataSet.getRowMeta().getFieldNames(), priorityRows.getRowMeta().getFieldNames()).finish();

        // Each collected expression narrows the joined data in turn.
        for (String expr : exprs) {
            dataSet = dataSet.where(expr);
        }

        // Without sales order ids, the data is returned without the planned order and sales order
        // joins.
        if (salorderFilter == null) {
            return dataSet;
        }

        // Only planned orders whose demand bill is a sales order are read; the id is converted to
        // a string so it can join with pom_sourceentryseq.
        DataSet planorderRows = ORM.create().queryDataSet(this.getClass().getName(), BILL_MRP_PLANORDER, "to_char(id) planid,demandbillid,demandbillentryid", new QFilter[]{new QFilter("demandbillentity", "=", BILL_SM_SALORDER)});
        // Sales order entries matching the requested ids, with the entry id also converted to a
        // string under the smentryid alias.
        DataSet salorderRows = ORM.create().queryDataSet(this.getClass().getName(), BILL_SM_SALORDER, "id smid, to_char(billentry.id) " + SMENTRYID, new QFilter[]{salorderFilter});
        // The inner join drops work order entries whose source does not match one of these planned
        // orders.
        dataSet = dataSet.join(planorderRows, JoinType.INNER).on("pom_sourceentryseq", "planid").select(dataSet.getRowMeta().getFieldNames(), planorderRows.getRowMeta().getFieldNames()).finish();
        // The second inner join keeps only rows whose planned order demand entry is one of the
        // requested sales order entries.
        dataSet = dataSet.join(salorderRows, JoinType.INNER).on("demandbillentryid", SMENTRYID).select(dataSet.getRowMeta().getFieldNames(), salorderRows.getRowMeta().getFieldNames()).finish();
        return dataSet;
    }

}
