/*
 * Builds the sales-order rows of the configuration-code tracking report. query first turns the
 * report filter into QFilters. analysisDealQFilter rewrites the shipment and outbound status
 * choices into quantity conditions, and it defers the other conditions as where expressions.
 * getAllData then reads open sales order entries and left-joins their priority. dealData reshapes
 * each row and derives the remaining and exception columns, then getReturnData rebuilds it as a
 * typed DataSet. The deferred where expressions and CpsTrackRptUtil.sortAndFilter run last, on
 * that rebuilt DataSet.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配置码追踪--销售订单数据。
 *
 */
public class CpsTrackRptQuery  extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(CpsTrackRptQuery.class);

    /**
     * Entity key for the metadata lookup and the main query. It is also the literal value of the
     * sm_billname column that is matched against billentity in the priority join.
     */
    private static final String BILL_SM_SALORDER = "sm_salorder";
    /**
     * Virtual status filter properties that have no matching selected column. analysisDealQFilter
     * replaces them with conditions on deliqty or invqty.
     */
    private static final String SHIPMENTSTATUS = "sm_shipmentstatus";
    private static final String OUTBOUNDSTATUS = "sm_outboundstatus";
    /**
     * Prefix that marks a report column as belonging to sales orders. Filters on any other
     * property are dropped before querying.
     */
    private static final String BILL_SM_ = "sm_";


    /**
     * Order matters here: filters are rewritten before getAllData runs, dealData consumes the
     * query result, the collected whereFilters apply to the reshaped rows, and sortAndFilter runs
     * on the result.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        Map<String, Object> customParam = param.getCustomParam();
        long starttime=System.currentTimeMillis();

        List<QFilter> qfFilters = new ArrayList<QFilter>(customParam.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BILL_SM_SALORDER);

        //将FilterItem转为QFilter
        FilterInfo filter = param.getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        // Filter items are converted only when the filter has no QFilters. Items without the
        // prefix are removed from the filter item list itself, not just skipped.
        if(qFilters.isEmpty()){
            List<FilterItemInfo> filterItems = filter.getFilterItems();
            Iterator<FilterItemInfo> it = filterItems.iterator();
            while (it.hasNext()) {
                FilterItemInfo filterItemInfo = it.next();
                String propName = filterItemInfo.getPropName();

                if   (!propName.startsWith(BILL_SM_)){
                    it.remove();
                    continue;
                }
                Object value = filterItemInfo.getValue();
                String compareType = filterItemInfo.getCompareType();
                qFilters.add(new QFilter(propName, compareType,value));
            }
        }

        List<String> exprs= new ArrayList<String>(qFilters.size());
        List<String> whereFilters = new ArrayList<String>(qFilters.size());

        Iterator<QFilter> iterator=  qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();

            String property = qFilter.getProperty();
            // This second pass also removes prefix-less conditions that came directly from
            // getQFilters.
            if (!property.startsWith(BILL_SM_)){
                iterator.remove();
                continue;
            }

            //收集日期和数量的过滤条件, sm_shipmentstatus
            analysisDealQFilter(qFilter, exprs,dataEntityType,whereFilters);
            CpsTrackRptUtil.setProperty(qFilter, dataEntityType, BILL_SM_);

            // getNests is read after analysisDealQFilter, so a nest attached there with and (the
            // deliverydate condition of outbound status 3) is visited here too, and it takes the
            // default branch.
            List<QFilter.QFilterNest> list = qFilter.getNests(true);
            for(QFilter.QFilterNest qFilterNest: list){
                QFilter qf = qFilterNest.getFilter();
                analysisDealQFilter(qf, exprs,dataEntityType,whereFilters);
                CpsTrackRptUtil.setProperty(qf, dataEntityType, BILL_SM_);
            }
        }

        // getAllData later appends the fixed entry status filters to this same list.
        qfFilters.addAll(qFilters);

        // 3读取db数据
        DataSet allData = getAllData(qfFilters, exprs);
        // 4.根据自定义的报表字段，处理数据
        DataSet dealData = dealData(allData);
        // 6.自动转换动态条件的过滤
        for(String expr: whereFilters){
            // These expressions run on the DataSet built by getReturnData, so they see its field
            // names and types rather than the raw query columns.
            dealData = dealData.where(expr);
        }

        long endtime=System.currentTimeMillis();
        // The elapsed time covers filter preparation, the query, reshaping and the where steps,
        // but not sortAndFilter.
        logger.info( "查询销售订单耗时"+(endtime-starttime)+"ms");

        return CpsTrackRptUtil.sortAndFilter(param,dealData, "mrp_cps_tracks", BILL_SM_SALORDER);
    }

    /**
     * 处理动态过滤条件
     */
    private void analysisDealQFilter(QFilter qFilter, List<String> exprs,MainEntityType dataEntityType,List<String> whereFilters){

        // The property and value are read before the switch, because each branch may overwrite
        // them. A property of 1 compared = 1 produces a condition that every row satisfies, which
        // neutralises the original filter.
        String property = qFilter.getProperty();
        Object value = qFilter.getValue();

        //替换发货、出库状态的过滤条件
        switch (property) {

            case SHIPMENTSTATUS:
                // A blank status means no restriction. The break also keeps value.toString from
                // running on a null value.
                if (StringUtils.isBlank(value)) {
                    qFilter.__setProperty("1");
                    qFilter.__setCP("=");
                    qFilter.__setValue(1);
                    break;
                }
                // Status 0 means not shipped: the delivered quantity equals zero.
                if("0".equals(value.toString())){
                    qFilter.__setProperty("deliqty");
                    qFilter.__setCP("=");
                    qFilter.__setValue(BigDecimal.ZERO);
                }else if("1".equals(value.toString())){
                    qFilter.__setProperty("deliqty");
                    qFilter.__setCP(">");
                    qFilter.__setValue(BigDecimal.ZERO);
                    exprs.add("sm_deliqty < sm_qty");
                }else if("2".equals(value.toString())){
                    qFilter.__setProperty("1");
                    qFilter.__setCP("=");
                    qFilter.__setValue(1);
                    exprs.add("sm_deliqty = sm_qty");
                }

                // Values other than 0, 1 and 2 leave the filter untouched.
                break;
            // Outbound status uses the same scheme with invqty in place of deliqty.
            case OUTBOUNDSTATUS:
                if (StringUtils.isBlank(value)) {
                    qFilter.__setProperty("1");
                    qFilter.__setCP("=");
                    qFilter.__setValue(1);
                    break;
                }
                if("0".equals(value.toString())){
                    qFilter.__setProperty("invqty");
                    qFilter.__setCP("=");
                    qFilter.__setValue(BigDecimal.ZERO);
                }else if("1".equals(value.toString())){
                    qFilter.__setProperty("invqty");
                    qFilter.__setCP(">");
                    qFilter.__setValue(BigDecimal.ZERO);
                    exprs.add("sm_invqty < sm_qty");
                }else if("2".equals(value.toString())){
                    qFilter.__setProperty("1");
                    qFilter.__setCP("=");
                    qFilter.__setValue(1);
                    exprs.add("sm_invqty = sm_qty");
                }else if("3".equals(value.toString())){
                    qFilter.__setProperty("invqty");
                    qFilter.__setCP(">");
                    qFilter.__setValue(BigDecimal.ZERO);
                    qFilter.and(new QFilter("deliverydate", "<", new Date()));
                    exprs.add("sm_invqty < sm_qty");
                }

                break;
            default:
                //将这部分动态的过滤转为where后面，延迟执行的方式实现过滤
                CpsTrackRptUtil.setWhereFilter(qFilter,BILL_SM_, whereFilters, dataEntityType);
                break;
        }

    }

    /**
     * 根据自定字段，将原单据数据处理成新的格式
     * @param dataSet 销售订单单据数据
     * @return 处理之后数据
     */
    private DataSet dealData(DataSet dataSet) {
        // Every row is buffered in this list before a new DataSet is built, so memory use grows
        // with the number of entries.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            while (dataSet.hasNext()) {
                //下一个单据数据
                Row row = dataSet.next();
                Map<String, Object> map = new HashMap<String, Object>(28);

                //订单数量，发货数量，出库数量
                BigDecimal qty = row.getBigDecimal("sm_qty")!=null ?row.getBigDecimal("sm_qty"):BigDecimal.ZERO;
                BigDecimal deliqty = row.getBigDecimal("sm_deliqty")!=null ?row.getBigDecimal("sm_deliqty"):BigDecimal.ZERO;
                BigDecimal invqty = row.getBigDecimal("sm_invqty")!=null ?row.getBigDecimal("sm_invqty"):BigDecimal.ZERO;

                map.put("smid", row.getLong("smid"));
                map.put("smentryid", row.getLong("smentryid"));
                map.put("sm_billno", row.getString("sm_billno"));
                map.put("sm_billtype", row.getString("sm_billtype"));
                map.put("sm_billtype.name", row.getString("sm_billtype.name"));
                map.put("sm_biztype", row.get("sm_biztype"));
                map.put("sm_biztype.name", row.get("sm_biztype.name"));
                map.put("sm_bizdate", row.getDate("sm_bizdate"));
                map.put("sm_billstatus", row.getString("sm_billstatus"));
                map.put("sm_org", row.get("sm_org"));
                map.put("sm_org.name", row.get("sm_org.name"));
                map.put("sm_dept", row.get("sm_dept"));
                map.put("sm_dept.name", row.get("sm_dept.name"));
                map.put("sm_customer", row.get("sm_customer"));
                map.put("sm_customer.name", row.get("sm_customer.name"));

                map.put("sm_material", row.get("sm_material"));
                map.put("sm_material.number", row.get("sm_material.number"));
                map.put("sm_auxpty", row.get("sm_auxpty"));
                map.put("sm_unit", row.get("sm_unit"));
                map.put("sm_unit.name", row.get("sm_unit.name"));

                map.put("sm_qty", qty);
                map.put("sm_deliverydate", row.getDate("sm_deliverydate"));

                map.put("sm_deliqty", deliqty);
                // The remaining quantity to ship is qty minus deliqty. For example, qty 10 and
                // deliqty 4 give 6. It is negative if more was delivered than ordered.
                map.put("sm_undeliqty", qty.subtract(deliqty));
                map.put("sm_invqty", invqty);
                map.put("sm_uninvqty", qty.subtract(invqty));
                //执行异常字段
                Date now = new Date();
                now = CpsTrackRptUtil.getCompDate(now);
                //无协同信息
                if(row.get("sm_orderdeliverentry") == null){
                    Date deliverydate = row.getDate("sm_deliverydate");
                    deliverydate = CpsTrackRptUtil.getCompDate(deliverydate);
                    // Example: a delivery date before today with qty 10 and invqty 6 leaves 4 > 0,
                    // so the row is labelled as not fully out of stock. With invqty 10, or a
                    // delivery date of today, the row gets an empty string.
                    if(deliverydate != null && now.compareTo(deliverydate)>0
                            && (qty.subtract(invqty)).compareTo(BigDecimal.ZERO) > 0){
                        map.put("sm_excutexception",ResManager.loadKDString("未完全出库","CpsTrackRptQuery_1","mmc-mrp-report"));
                    }else{
                        map.put("sm_excutexception", "");

                    }

                }


                map.put("sm_e_stockorg", row.get("sm_e_stockorg"));
                map.put("sm_e_stockorg.name", row.get("sm_e_stockorg.name"));
                map.put("sm_ownertype", row.getString("sm_ownertype"));
                map.put("sm_owner", row.get("sm_owner"));
                map.put("sm_owner.name", row.get("sm_owner.name"));
                map.put("sm_lotnumber", row.getString("sm_lotnumber"));
                map.put("sm_project", row.get("sm_project"));
                map.put("sm_project.name", row.get("sm_project.name"));
                map.put("sm_configuredcode", row.get("sm_configuredcode"));
                map.put("sm_configuredcode.number", row.get("sm_configuredcode.number"));
                map.put("sm_tracknumber", row.get("sm_tracknumber"));
                map.put("sm_tracknumber.number", row.get("sm_tracknumber.number"));

                map.put("sm_d_plandate", row.getDate("sm_d_plandate"));
                map.put("sm_d_plandeliverydate", row.getDate("sm_d_plandeliverydate"));
                map.put("sm_d_planqty", row.getBigDecimal("sm_d_planqty"));

                //优先级字段
                Integer priority = row.getInteger("sm_priority");
                // The priority is null when the left join found no mrp_cps_priority row. Such rows
                // get a default of 100.
                if(priority == null){
                    map.put("sm_priority", 100);
                }else{
                    map.put("sm_priority", priority);
                }

                list.add(map);
            }
        } finally {
            // The source DataSet is closed even if reading a row throws.
            dataSet.close();
        }
        return getReturnData(list);

    }

    /**
     * The field list is the output schema: its order gives the column order, and its names are the
     * map keys read for each row.
     */
    private DataSet getReturnData(List<Map<String, Object>> list){
        ArrayList<Field> fields = new ArrayList<>();

        fields.add(new Field("smid", DateType.LongType,true));
        fields.add(new Field("smentryid", DateType.LongType,true));
        fields.add(new Field("sm_billno", DateType.StringType,true));
        fields.add(new Field("sm_billtype", DateType.StringType,true));
        fields.add(new Field("sm_billtype.name", DateType.StringType,true));
        fields.add(new Field("sm_biztype", DateType.LongType,true));
        fields.add(new Field("sm_biztype.name", DateType.StringType,true));
        fields.add(new Field("sm_bizdate", DateType.DateType,true));
        fields.add(new Field("sm_billstatus", DateType.StringType,true));
        fields.add(new Field("sm_org", DateType.LongType,true));
        fields.add(new Field("sm_org.name", DateType.StringType,true));
        fields.add(new Field("sm_dept", DateType.LongType,true));
        fields.add(new Field("sm_dept.name", DateType.StringType,true));
        fields.add(new Field("sm_customer", DateType.LongType,true));
        fields.add(new Field("sm_customer.name", DateType.StringType,true));

        fields.add(new Field("sm_material", DateType.LongType,true));
        fields.add(new Field("sm_material.number", DateType.StringType,true));
        fields.add(new Field("sm_auxpty", DateType.LongType,true));
        fields.add(new Field("sm_unit", DateType.LongType,true));
        fields.add(new Field("sm_unit.name", DateType.StringType,true));

        fields.add(new Field("sm_qty", DateType.BigDecimalType,true));
        fields.add(new Field("sm_deliverydate", DateType.DateType,true));

        fields.add(new Field("sm_deliqty", DateType.BigDecimalType,true));
        fields.add(new Field("sm_undeliqty", DateType.BigDecimalType,true));
        fields.add(new Field("sm_invqty", DateType.BigDecimalType,true));
        fields.add(new Field("sm_uninvqty", DateType.BigDecimalType,true));

        fields.add(new Field("sm_e_stockorg", DateType.LongType,true));
        fields.add(new Field("sm_e_stockorg.name", DateType.StringType,true));
        fields.add(new Field("sm_excutexception", DateType.StringType,true));
        fields.add(new Field("sm_ownertype", DateType.StringType,true));
        fields.add(new Field("sm_owner", DateType.LongType,true));
        fields.add(new Field("sm_owner.name", DateType.StringType,true));
        fields.add(new Field("sm_lotnumber", DateType.StringType,true));
        fields.add(new Field("sm_project", DateType.LongType,true));
        fields.add(new Field("sm_project.name", DateType.StringType,true));
        fields.add(new Field("sm_configuredcode", DateType.LongType,true));
        fields.add(new Field("sm_configuredcode.number", DateType.StringType,true));
        fields.add(new Field("sm_tracknumber", DateType.LongType,true));
        fields.add(new Field("sm_tracknumber.number", DateType.StringType,true));
        fields.add(new Field("sm_d_plandate", DateType.DateType,true));
        fields.add(new Field("sm_d_plandeliverydate", DateType.DateType,true));
        fields.add(new Field("sm_d_planqty", DateType.BigDecimalType,true));
        fields.add(new Field("sm_priority", DateType.IntegerType,true));

        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        // The Algo context is named after this class, matching the name passed to the queries.
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        for (Map<String,Object> entry  : list) {
            Object[] values = new Object[fields.size()];
            Field[] field = metas.getFields();
            // Values are looked up by field name, so a key a row did not set (such as
            // sm_excutexception) becomes null.
            for (int i = 0; i < field.length; i++) {
                values[i] = entry.get(field[i].getName());
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * 取销售订单单据数据
     * @param qfFilters 单据状态 等过滤条件
     * @param exprs 数量状态过滤条件
     * @return 销售订单单据数据
     */
    private DataSet getAllData(List<QFilter> qfFilters, List<String> exprs) {
        // Each column is aliased with the sm_ prefix. These aliases are the names that dealData,
        // the status expressions and the join keys use.
        StringBuilder sql = new StringBuilder();
        sql.append("id smid,");
        sql.append("billno sm_billno,");
        // A constant column holding the entity key, used only as the third join key against
        // billentity.
        sql.append("'").append(BILL_SM_SALORDER).append("' sm_billname,");
        sql.append("billtype sm_billtype,");
        sql.append("billtype.name sm_billtype.name,");
        sql.append("biztype sm_biztype,");
        sql.append("biztype.name sm_biztype.name,");
        sql.append("bizdate sm_bizdate,");
        sql.append("billstatus sm_billstatus,");
        sql.append("org sm_org,");
        sql.append("org.name sm_org.name,");
        sql.append("dept sm_dept,");
        sql.append("dept.name sm_dept.name,");
        sql.append("customer sm_customer,");
        sql.append("customer.name sm_customer.name,");

        sql.append("billentry.material.masterid sm_material,");
        sql.append("billentry.material.masterid.number sm_material.number,");
        sql.append("billentry.auxpty sm_auxpty,");

        sql.append("billentry.id smentryid,");
        sql.append("billentry.unit sm_unit,");
        sql.append("billentry.unit.name sm_unit.name,");
        sql.append("billentry.qty sm_qty,");
        sql.append("billentry.deliverydate sm_deliverydate,");
        sql.append("billentry.deliqty sm_deliqty,");
        sql.append("billentry.invqty sm_invqty,");
        sql.append("billentry.e_stockorg sm_e_stockorg,");
        sql.append("billentry.e_stockorg.name sm_e_stockorg.name,");
        sql.append("billentry.ownertype sm_ownertype,");
        sql.append("billentry.owner sm_owner,");
        sql.append("billentry.owner.name sm_owner.name,");
        sql.append("billentry.lotnumber sm_lotnumber,");
        sql.append("billentry.project sm_project,");
        sql.append("billentry.project.name sm_project.name,");
        sql.append("billentry.configuredcode sm_configuredcode,");
        sql.append("billentry.configuredcode.number sm_configuredcode.number,");
        sql.append("billentry.tracknumber sm_tracknumber,");
        sql.append("billentry.tracknumber.number sm_tracknumber.number,");
        // The delivery plan entry is selected so that dealData can test it for null when deciding
        // the exception text.
        sql.append("billentry.orderdeliverentry sm_orderdeliverentry,");

        sql.append("billentry.orderdeliverentry.d_plandate sm_d_plandate,");
        sql.append("billentry.orderdeliverentry.d_plandeliverydate sm_d_plandeliverydate,");
        sql.append("billentry.orderdeliverentry.d_planqty sm_d_planqty");

        // These conditions are appended to the caller's list. Only entries whose row close and row
        // terminate status are A are read, and virtual bills are excluded.
        qfFilters.add(new QFilter("billentry.rowclosestatus", "=", "A"));
        qfFilters.add(new QFilter("billentry.rowterminatestatus", "=", "A"));
        qfFilters.add(new QFilter("isvirtualbill", "=", "0"));

        //销售订单根据单据编号排序
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BILL_SM_SALORDER,sql.toString(),qfFilters.toArray(new QFilter[0]), null).orderBy(new String[] {"sm_billno"});


        // 关联优先级数据
        DataSet priorityRows  = ORM.create().queryDataSet(this.getClass().getName(), "mrp_cps_priority", "orderid,orderentryid,billentity,priority sm_priority", null);
        // The priority table is read with no filter and left-joined on order id, entry id and
        // entity key. Entries without a priority row are kept with a null sm_priority. The select
        // keeps every query column plus all priority columns.
        dataSet = dataSet.join(priorityRows, JoinType.LEFT)
                .on("smid", "orderid")
                .on("smentryid", "orderentryid")
                .on("sm_billname", "billentity")
                .select(dataSet.getRowMeta().getFieldNames(), priorityRows.getRowMeta().getFieldNames()).finish();

        // 7.数量状态条件在关联后用 where 过滤
        for(String expr: exprs){
            // The column-to-column status expressions are applied after the join, on the aliased
            // quantity columns.
            dataSet = dataSet.where(expr);
        }

        return dataSet;
    }

}
