/*
 * Builds the supply detail for one material in one simulation run. It reads mrp_simulationdetail
 * entries that match the run log number and the material, plus either the request source bill
 * number or the same bill and bill entry. Only entries with positive demand and supply quantities
 * and a supply bill type are kept. Each entry is copied into a map while its ids are sorted into
 * three sets by supply form; these drive up to three batch supplier queries, and the material set
 * drives one base-unit query. A last pass merges suppliers and units into a 17-column DataSet in
 * field order.
 */
package kd.mmc.mrp.report.simulationplan;

import java.util.ArrayList;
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
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模拟计算供给明细表
 */
public class SimulationSupplyRptQuery extends AbstractReportListDataPlugin{
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject runlog = filter.getDynamicObject("runlog");
        //运行日志
        QFilter q1 = new QFilter("caculatelog", "=", runlog == null?"":runlog.getString("number"));
        // q2 and q3 together keep only entries where both demand and supply quantities are above
        // zero.
        QFilter q2 = new QFilter("entryentity.demandqty", ">", 0);//过滤出需求数量大于0的数据
        QFilter q3 = new QFilter("entryentity.supplyqty", ">", 0);
        QFilter q4 = new QFilter("entryentity.supplybilltype", "!=", ' ');//剔除供给单据类型为空的数据

        DynamicObject material = filter.getDynamicObject("material");
        Object pkValue = material.getPkValue();
        // The material is matched by its primary key; the bill and request filters below are
        // chained onto this same QFilter.
        QFilter q5 = new QFilter("entryentity.material", "=", pkValue );//物料ID与分录供给物料一致。
        //reqsourcebillno 不为空时按需求来源单号过滤，否则按同一单据及分录过滤
        if(!"".equals(filter.getString("reqsourcebillno"))){
            // Only an empty string selects the bill-and-entry branch; any other value, null
            // included, filters on the request source bill number.
            q5.and("entryentity.reqsourcebillno", "=", filter.getString("reqsourcebillno"));
        }else{
            q5.and("entryentity.billid", "=", filter.getString("billid"));//同单据ID
            q5.and("entryentity.billentryid", "=", filter.getString("billentryid"));//同单据分录ID
        }

        // All five filters must hold together.
        QFilter[] qf = new QFilter[]{q1, q5, q2, q3, q4};
        String selectField = "entryentity.supplybilltype supplybilltype,entryentity.supplybillf7 supplybillf7,"
                + "entryentity.supplyorg supplyorg,entryentity.supplybillno supplybillno,"
                + "entryentity.supplybillentryseq supplybillentryseq,entryentity.supplybillid supplybillid,"
                + "entryentity.material rptmaterial,entryentity.demandauxpty demandauxpty,"
                + "entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,"
                + "entryentity.demandqty demandqty,entryentity.supplyqty supplyqty,entryentity.supplybillentryid supplybillentryid,entryentity.supplydate supplydate,"
                + "entryentity.warehouse warehouse,entryentity.location location";
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_simulationdetail", selectField,
                qf, null);
        // Rows are held as maps because suppliers and units can only be looked up after every id
        // has been gathered; the list keeps query order for the final pass.
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        Set<Long> purOrderSet = new HashSet<>(8);//单据类型为采购订单
        Set<Long> purApplySet = new HashSet<>(8);//单据类型为采购申请
        Set<Long> outBillSet = new HashSet<>(8);//单据类型为委外明细
        Set<Long> materialSet = new HashSet<>(8);//取基础单位用
        queryDataSet.forEach(row -> {
            Map<String, Object> map = new HashMap<>(16);
            //供给单据类型
            map.put("supplybilltype", row.getString("supplybilltype"));
            //供给单据类型F7
            map.put("supplybillf7", row.getString("supplybillf7"));
            //供给组织
            map.put("supplyorg", row.getLong("supplyorg"));
            //供应商
            map.put("supplier",0L);
            //供给单据编号
            map.put("supplybillno", row.getString("supplybillno"));
            //供给单据ID
            map.put("supplybillid", row.getString("supplybillid"));
            //供给单据分录ID
            map.put("supplybillentryid", row.getString("supplybillentryid"));
            //供给单据分录序号
            map.put("supplybillentryseq", row.getInteger("supplybillentryseq"));
            //物料
            map.put("rptmaterial", row.getLong("rptmaterial"));
            //辅助属性
            map.put("demandauxpty", row.getLong("demandauxpty"));
            //产品配置编码
            map.put("configuredcode", row.getLong("configuredcode"));
            //需求追踪号
            map.put("tracknumber", row.getLong("tracknumber"));
            //需求数量
            map.put("demandqty", row.getBigDecimal("demandqty"));
            //供给数量
            map.put("supplyqty", row.getBigDecimal("supplyqty"));
            //供给日期
            map.put("supplydate", row.getDate("supplydate"));
            //仓库
            map.put("warehouse", row.getLong("warehouse"));
            //货位
            map.put("location", row.getLong("location"));
            // The supplier stays at the 0L default in the map; the real supplier is resolved by id
            // in the final loop.
            dataList.add(map);
            //提取出各数据集，方法中查询出供应商
            if ("pm_purorderbill".equals(row.getString("supplybillf7"))) {
                // For purchase orders and outsourcing bills the supplier sits on the bill header,
                // so the bill id is collected.
                purOrderSet.add(row.getLong("supplybillid"));
            } else if ("pm_purapplybill".equals(row.getString("supplybillf7"))) {
                // For purchase applies the supplier sits on each entry (billentry.supplier), so
                // the entry id is collected.
                purApplySet.add(row.getLong("supplybillentryid"));
            } else if ("om_outsourcebill".equals(row.getString("supplybillf7"))) {
                outBillSet.add(row.getLong("supplybillid"));
            }
            //基础单位
            materialSet.add(row.getLong("rptmaterial"));
        });
        //<id/entryid（采购订单和委外单据的id；采购申请的分录id）,supplier(供应商)>
        Map<String, Long> map = new HashMap<>();
        //按单据类型批量查询供应商
        if (!purOrderSet.isEmpty()) {
            // Keys are stored as strings to match supplybillid, which the rows keep as a String.
            // Purchase order id 100 is stored under "100", and a row whose supplybillid is "100"
            // gets that supplier.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", "id id,supplier supplier", new QFilter[]{new QFilter("id", "in", purOrderSet)}, null);
            dataSet.forEach(e -> map.put(e.getString("id"), e.getLong("supplier")));
        }
        if (!purApplySet.isEmpty()) {
            // This query is keyed by entry id, which is why the final loop looks up purchase-apply
            // rows by supplybillentryid.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purapplybill", "id id,billentry.id entryid,billentry.supplier supplier", new QFilter[]{new QFilter("billentry.id", "in", purApplySet)}, null);
            dataSet.forEach(e -> map.put(e.getString("entryid"), e.getLong("supplier")));
        }
        if (!outBillSet.isEmpty()) {
            // Outsourcing suppliers share the same map, keyed by bill id like purchase orders.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "om_outsourcebill", "id id,supplier supplier", new QFilter[]{new QFilter("id", "in", outBillSet)}, null);
            dataSet.forEach(e -> map.put(e.getString("id"), e.getLong("supplier")));
        }

        //<material(物料id),Long(基础单位id)>
        Map<Long, Long> unitMap = new HashMap<>();
        //查询基础单位，并放与Map集合中
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id materialid,baseunit unit", new QFilter[]{new QFilter("id", "in", materialSet)}, null);
        // Units are keyed by Long material id, the same type stored under rptmaterial, so the
        // later lookup matches.
        materialDataSet.forEach(e -> unitMap.put(e.getLong("materialid"), e.getLong("unit")));

        //构造供给明细DS
        ArrayList<Field> fields = new ArrayList<>(32);
        // The order of these fields fixes the array indexes used below, from supplybilltype at 0
        // to location at 16.
        fields.add(new Field("supplybilltype", DateType.StringType, true));//供给单据类型
        fields.add(new Field("supplybillf7", DateType.StringType, true));//供给单据类型F7
        fields.add(new Field("supplyorg", DateType.LongType, true));//供给组织
        fields.add(new Field("supplier", DateType.LongType, true));//供给单据的供应商
        fields.add(new Field("supplybillno", DateType.StringType, true));//供给单据编号
        fields.add(new Field("supplybillid", DateType.StringType, true));//供给单据Id
        fields.add(new Field("supplybillentryseq", DateType.IntegerType, true));//供给单据分录序号
        fields.add(new Field("rptmaterial", DateType.LongType, true));//物料
        fields.add(new Field("demandauxpty", DateType.LongType, true));//辅助属性
        fields.add(new Field("configuredcode", DateType.LongType, true));//产品配置编码
        fields.add(new Field("tracknumber", DateType.LongType, true));//需求追踪号
        fields.add(new Field("unit", DateType.LongType, true));//基础单位
        fields.add(new Field("demandqty", DateType.BigDecimalType, true));//需求数量
        fields.add(new Field("supplyqty", DateType.BigDecimalType, true));//供给数量
        fields.add(new Field("supplydate", DateType.DateType, true));//供给日期
        fields.add(new Field("warehouse", DateType.LongType, true));//仓库
        fields.add(new Field("location", DateType.LongType, true));//货位
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        for (Map<String, Object> m : dataList) {
            Object[] ob = new Object[fields.size()];
            ob[0] = m.get("supplybilltype");//供给单据类型
            ob[1] = m.get("supplybillf7");//供给单据类型F7
            ob[2] = m.get("supplyorg");//供给组织
            // Purchase-apply rows look up the supplier by entry id and all others by bill id; a
            // missing key gives 0L, so the column is never null.
            if ("pm_purapplybill".equals(m.get("supplybillf7"))) {//采购申请分录
                ob[3] = map.get(m.get("supplybillentryid")) == null ? 0L : map.get(m.get("supplybillentryid"));//供应商
            } else {
                ob[3] = map.get(m.get("supplybillid")) == null ? 0L : map.get(m.get("supplybillid"));//供应商
            }
            ob[4] = m.get("supplybillno");//供给单据编号
            ob[5] = m.get("supplybillid");//供给单据Id
            ob[6] = m.get("supplybillentryseq");//供给单据分录序号
            ob[7] = m.get("rptmaterial");//物料
            ob[8] = m.get("demandauxpty");//辅助属性
            ob[9] = m.get("configuredcode");//产品配置编码
            ob[10] = m.get("tracknumber");//需求追踪号
            // A material with no bd_material record leaves the unit null.
            ob[11] = unitMap.get(m.get("rptmaterial"));//基础单位
            ob[12] = m.get("demandqty");//需求数量
            ob[13] = m.get("supplyqty");//供给数量
            ob[14] = m.get("supplydate");//供给日期
            ob[15] = m.get("warehouse");//仓库
            ob[16] = m.get("location");//货位
            // Rows are appended in query order; the DataSet is built only after every row is
            // added.
            builder.append(ob);
        }
        //返回构造的DS
        return builder.build();
    }
}
