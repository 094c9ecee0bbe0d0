/*
 * Builds the data for an MRP calculation detail summary report. query reads the detail lines of
 * one calculation log, narrows them by material attribute, plan scope, org, extension filters and
 * material range, and inner-joins them to material master data to get the base unit. mergeRowData
 * then folds those lines into one row per merge key, summing demand (as negatives), supply and
 * this-run planned-order supply into one column per bill type plus a total for each. The column
 * keys found during the fold go into a thread-local, which getColumns reads on the same thread to
 * add matching child columns under the require, supply and thisgen groups; it then clears the
 * thread-local.
 */
package kd.mmc.mrp.report.plananalysis;

import java.math.BigDecimal;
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
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IgetCustomFilter;
import kd.mmc.mrp.business.custom.ext.getCustomFilterImpl;

/**
 * 类全名：kd.mmc.mrp.report.plananalysis.SummaryListRptQuery
 * 功能描述：MRP计算明细汇总表数据取数
 */
public class SummaryListRptQuery extends AbstractReportListDataPlugin {

    /**
     * The class name serves as the key for every query and for the Algo that builds the result
     * set.
     */
    private final String algoKey =this.getClass().getName();
    // 存放供给、需求、本次生成的列键
    private static final ThreadLocal<List<String>> threadLocal = new ThreadLocal<List<String>>();

    /**
     * The calculation log filter is read with
     * filter.getDynamicObject("calclogno").getString("number") without a null check, so the report
     * must always be run with a log selected.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // Extensions registered under "MRP_SUMMARYLIST_RPT_QFILTER" may each supply a QFilter,
        // which is collected further down and applied to the detail query.
        PluginProxy<IgetCustomFilter> pluginProxy = PluginProxy.create(new getCustomFilterImpl(), IgetCustomFilter.class,
                "MRP_SUMMARYLIST_RPT_QFILTER", null);

        FilterInfo filter=reportQueryParam.getFilter();

        //构建主表信息查询语句
        StringBuilder selectStr=new StringBuilder();
        // Each alias here names a column of calDataSet; the join select list and mergeData read
        // these columns by alias, so renaming one means changing it there too (exception becomes
        // exceptionnumber, requireoperator becomes operator).
        selectStr.append("caculatelog caculatelog,");
        selectStr.append("entryentity.material material,");
        selectStr.append("entryentity.materialattr materialattr,");
        selectStr.append("entryentity.bomversion bomversion,");
        selectStr.append("entryentity.ishandle ishandle,");
        selectStr.append("entryentity.supplyqty supplyqty,");
        selectStr.append("entryentity.demandqty demandqty,");
        selectStr.append("entryentity.exception exceptionnumber,");
        selectStr.append("entryentity.demandbilltype demandbilltype,");
        selectStr.append("entryentity.supplybillf7 supplybillf7,");
        selectStr.append("entryentity.supplybilltype supplybilltype,");
        selectStr.append("entryentity.requireoperator operator,");
        selectStr.append("entryentity.adjustsuggest adjustsuggest,");
        selectStr.append("entryentity.configuredcode configuredcode,");
        selectStr.append("entryentity.demandplanscope demandplanscope,");
        selectStr.append("entryentity.supplyplanscope supplyplanscope,");
        selectStr.append("entryentity.tracknumber tracknumber,");
        selectStr.append("entryentity.suptracknumber suptracknumber,");
        selectStr.append("entryentity.demandproject demandproject,");
        selectStr.append("entryentity.supplyproject supplyproject,");
        selectStr.append("entryentity.demandauxpty demandauxpty,");
        selectStr.append("entryentity.supplyauxpty supplyauxpty,");
        selectStr.append("entryentity.supplyorg supplyorg,");
        selectStr.append("entryentity.requireorg requireorg");

        // The base condition keeps only detail lines of the chosen calculation log, matched on its
        // number.
        QFilter qFilter=new QFilter("caculatelog", "=",filter.getDynamicObject("calclogno").getString("number"));
        QFilter materialAttrQF =null;
        // Each checked attribute box adds an OR'd equality on materialattr. For example, with
        // fabricatedpart and purchasedpart checked the result is materialattr = 10030 OR 10040;
        // with no box checked it stays null and no attribute condition is added.
        materialAttrQF=orQFilter(filter,"fabricatedpart",materialAttrQF,"entryentity.materialattr", "=","10030");
        materialAttrQF=orQFilter(filter,"externalprocessinpart",materialAttrQF,"entryentity.materialattr", "=","10050");
        materialAttrQF=orQFilter(filter,"purchasedpart",materialAttrQF,"entryentity.materialattr", "=","10040");
        materialAttrQF=orQFilter(filter,"storagepart",materialAttrQF,"entryentity.materialattr", "=","10060");
        if (materialAttrQF!=null){
            qFilter=qFilter.and(materialAttrQF);
        }
        QFilter qFilterPlanScope=null;
        // When a plan scope is chosen, a line matches if either its demand or its supply plan
        // scope equals that scope.
        DynamicObject filter_planscope = filter.getDynamicObject("filter_planscope");
        if (filter_planscope!=null){
            qFilterPlanScope=new QFilter("entryentity.demandplanscope", "=", filter_planscope.getPkValue());
            qFilterPlanScope.or(new QFilter("entryentity.supplyplanscope", "=", filter_planscope.getPkValue()));
        }

        // The org filter works the same way: a line matches if either its supply org or its
        // require org is the chosen org.
        DynamicObject filter_org = filter.getDynamicObject("filter_org");
        QFilter qFilterOrg=null;
        if (filter_org!=null){
            qFilterOrg=new QFilter("entryentity.supplyorg", "=", filter_org.getPkValue());
            qFilterOrg.or(new QFilter("entryentity.requireorg", "=", filter_org.getPkValue()));
        }

        // Gathers the filters returned by the extensions so they can be combined with the base
        // condition.
        List<QFilter> results = pluginProxy.callReplaceIfPresent(param -> param.getQFilter());
        for (QFilter qf : results) {
            qFilter.and(qf);
        }
        // The base, plan scope and org conditions are passed together as one filter array to the
        // detail query.
        DataSet calDataSet= QueryServiceHelper.queryDataSet(algoKey,
                "mrp_calcdetail", selectStr.toString(), new QFilter[]{qFilter,qFilterPlanScope,qFilterOrg}, null);

        // The material range conditions are ANDed: material standard, group number from/to and
        // material number from/to. Each is added only when its filter field holds a value.
        QFilter materialQF =null;
        materialQF=andQFilterByDynamicObject(filter,"materialstandar","","standard.id","=",materialQF);
        materialQF=andQFilterByDynamicObject(filter,"materialgroupbegin","number","group.number",">=",materialQF);
        materialQF=andQFilterByDynamicObject(filter,"materialgroupend","number","group.number","<=",materialQF);
        materialQF=andQFilterByDynamicObject(filter,"materialbegin","number","material.number",">=",materialQF);
        materialQF=andQFilterByDynamicObject(filter,"materialend","number","material.number","<=",materialQF);
        if (materialQF!=null){
            // Resolves the range through the material group detail table into a set of material
            // ids; try-with-resources closes this set after it has been read.
            try (DataSet dataSet=QueryServiceHelper.queryDataSet(
                    algoKey, "bd_materialgroupdetail", "id,material.id materialid",
                    new QFilter[]{materialQF}, null)) {
                // A set keeps each material id once, even if the material sits in several matching
                // groups.
                Set<Object> set =new HashSet<>(16);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    set.add(row.get("materialid"));
                }
                materialQF =new QFilter("","",set);
            }
        }
        DataSet materialDataSet;
        // With a material range, only the resolved materials are loaded; without one, the query
        // uses a broad filter on number.
        if (materialQF!=null){
            materialDataSet=QueryServiceHelper.queryDataSet(
                    algoKey,"bd_material","id material1,baseunit unit",
                    new QFilter[]{materialQF},null);
        }else {
            materialDataSet=QueryServiceHelper.queryDataSet(
                    algoKey,"bd_material","id material1,baseunit unit",
                    new QFilter[]{new QFilter("number","!=","")},null);

        }
        //关联物料资料获取计量单位字段
        JoinDataSet joinData=calDataSet.join(materialDataSet,JoinType.INNER);
        // Keeps the detail columns plus unit from the material side. Because the join is INNER,
        // detail lines whose material is not in materialDataSet are dropped, and that is how the
        // material range takes effect on the report.
        joinData.select(new String[]{"caculatelog","material", "materialattr", "unit","bomversion","ishandle"
                ,"supplyqty", "demandqty", "exceptionnumber", "demandbilltype", "supplybilltype",
                "operator","requireorg","supplybillf7","supplyorg","configuredcode","tracknumber","suptracknumber",
                "demandproject","supplyproject","demandplanscope","supplyplanscope","demandauxpty","supplyauxpty"});
        // Joins on the detail's material id against the material1 alias of bd_material.id.
        calDataSet = joinData.on("material","material1").finish();

        return mergeRowData(calDataSet);
    }

    /**
     * Builds an OR filter step by step. When the named boolean filter is true, the first call
     * creates the filter and later calls OR their condition into it. When the flag is false, the
     * filter passed in comes back unchanged, which may be null.
     */
    private QFilter orQFilter(FilterInfo filter,String name, QFilter materialAttrQF,
                              String property,String qcp,Object value){
        if (filter.getBoolean(name)){
            if (materialAttrQF==null){
                materialAttrQF=new QFilter(property, qcp, value);
            }else {
                materialAttrQF.or(new QFilter(property, qcp, value));
            }
        }
        return materialAttrQF;
    }

    /**
     * Builds an AND filter step by step from an F7 filter value. The compared value is read from
     * the selected DynamicObject under valueKey; when the filter field is empty, the filter passed
     * in comes back unchanged.
     */
    private QFilter andQFilterByDynamicObject(FilterInfo filter,String propertyName,String valueKey,
                                              String property,String qcp,QFilter materialQF){
        DynamicObject data =filter.getDynamicObject(propertyName);
        if (data!=null){
            if (materialQF==null){
                materialQF=new QFilter(property,qcp,data.get(valueKey));
            }else {
                materialQF.and(new QFilter(property,qcp,data.get(valueKey)));
            }
        }
        return materialQF;
    }

    /**
     * 重新组装行数据，将同物料放在一起
     * @param dataSet 源数据集
     * @return 返回数据集
     */
    private DataSet mergeRowData(DataSet dataSet) {
        // mergeData fills these three lists with dynamic column keys and fills map with one value
        // map per merge key. getReturnData then turns them into the result set.
        List<String> supplyList=new ArrayList<>();
        List<String> requireList=new ArrayList<>();
        List<String> thisGenList=new ArrayList<>();
        Map<String, Map<String, Object>> map = new HashMap<>(16);
        mergeData(dataSet,supplyList,requireList,thisGenList,map);
        DataSet res = getReturnData(supplyList, requireList, thisGenList, map);
        // Sorting is needed because the rows come from HashMap iteration, whose order is
        // unspecified.
        return res.orderBy(new String[]{"material","materialattr","bomversion","configuredcode","tracknumber",
                "project","planscope","auxpty"});
    }

    /**
     * Declares the fixed fields, then the dynamic BigDecimal columns in the order supply, require,
     * this-run, each list ending with its own total key. Each field is filled by name from a row's
     * map, so names the map lacks stay null. That covers light and group1 to group6, which
     * mergeData never sets, and any bill-type column that does not occur for that material.
     */
    private DataSet getReturnData(List<String> supplyList, List<String> requireList, List<String> thisGenList, Map<String, Map<String, Object>> map) {
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("light", DateType.BooleanType, true));
        fields.add(new Field("ishandle", DateType.BooleanType, true));
        fields.add(new Field("material", DateType.StringType, true));
        fields.add(new Field("unit", DateType.StringType, true));
        fields.add(new Field("materialattr", DateType.IntegerType, true));
        fields.add(new Field("operator", DateType.StringType, true));
        fields.add(new Field("bomversion", DateType.LongType, true));
        fields.add(new Field("useqty", DateType.BigDecimalType, true));
        fields.add(new Field("planscope", DateType.LongType, true));
        fields.add(new Field("org", DateType.LongType, true));
        fields.add(new Field("configuredcode", DateType.LongType, true));
        fields.add(new Field("tracknumber", DateType.LongType, true));
        fields.add(new Field("project", DateType.LongType, true));
        fields.add(new Field("auxpty", DateType.LongType, true));
        fields.add(new Field("group1", DateType.IntegerType, true));
        fields.add(new Field("group2", DateType.IntegerType, true));
        fields.add(new Field("group3", DateType.IntegerType, true));
        fields.add(new Field("group4", DateType.IntegerType, true));
        fields.add(new Field("group5", DateType.IntegerType, true));
        fields.add(new Field("group6", DateType.IntegerType, true));

        for (String key:supplyList){
            fields.add(new Field(key, DateType.BigDecimalType, true));
        }
        for (String key : requireList) {
            fields.add(new Field(key, DateType.BigDecimalType, true));
        }
        for (String key : thisGenList) {
            fields.add(new Field(key, DateType.BigDecimalType, true));
        }
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));

        // Uses the same algoKey as the queries to create the data set builder.
        Algo algo=Algo.create(algoKey);
        DataSetBuilder builder = algo.createDataSetBuilder(metas);

        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            Object[] values = new Object[fields.size()];
            Map<String, Object> m = entry.getValue();
            Field[] field = metas.getFields();
            // The values are placed by the order of metas.getFields(), which follows the order of
            // the fields list built above.
            for(int i = 0; i< field.length; i++){
                values[i] = m.get(field[i].getName());
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * Takes one pass over the joined lines. Each line is reduced to a single quantity, then added
     * into the row map for its merge key, and the distinct column keys are recorded. The finally
     * block closes the input data set, even when the fold fails.
     */
    private void mergeData(DataSet dataSet,List<String> supplyList,List<String> requireList,
                           List<String> thisGenList,Map<String, Map<String, Object>> map) {
        // Holds the string forms of the three key lists, which are handed to getColumns through
        // the thread-local.
        List<String> columnList =new ArrayList<>(2);
        Set<String> supplySet =new HashSet<>(16);
        Set<String> requireSet=new HashSet<>(16);
        Set<String> thisGenSet=new HashSet<>(16);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // For each of these pairs the demand-side value wins unless it is zero, in which
                // case the supply-side value is used. For example, tracknumber 0 with
                // suptracknumber 77 gives 77.
                Long tracknumber=row.getLong("tracknumber")==0?row.getLong("suptracknumber"):row.getLong("tracknumber");
                Long project=row.getLong("demandproject")==0?row.getLong("supplyproject"):row.getLong("demandproject");
                Long planscope=row.getLong("demandplanscope")==0?row.getLong("supplyplanscope"):row.getLong("demandplanscope");
                Long org=row.getLong("requireorg")==0?row.getLong("supplyorg"):row.getLong("requireorg");
                Long auxpty=row.getLong("demandauxpty")==0?row.getLong("supplyauxpty"):row.getLong("demandauxpty");
                String key = String.format("",row.getString("material"),
                        row.getString("materialattr"),row.get("bomversion"),row.get("configuredcode"),tracknumber,project,
                        auxpty,planscope,org);
                // A null quantity counts as zero, so the comparisons below never see null.
                BigDecimal supplyQty =
                        row.get("supplyqty") == null ? BigDecimal.ZERO : row.getBigDecimal("supplyqty");
                BigDecimal requireQty =
                        row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");

                // 需求数量为正且不大于供给数量时取需求数量，否则取供给数量；数量为零且有异常的明细跳过
                BigDecimal qty = BigDecimal.ZERO;
                // Worked cases: demand 5 with supply 8 gives qty 5; demand 10 with supply 8 gives
                // 8; demand 0 with supply 8 gives 8, because demand must be positive to be chosen.
                if (requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0) {
                    qty = requireQty;
                } else {
                    qty = supplyQty;
                }

                // The skip uses the chosen qty, so a line with demand 0, supply 0 and a non-blank
                // exception is dropped before its demand is negated or counted anywhere.
                if (BigDecimal.ZERO.compareTo(qty) == 0
                        && row.get("exceptionnumber") != null && !"".equals(row.getString("exceptionnumber").trim())) {
                    continue;
                }
                // Demand is stored as a negative value from here on; for example, demand 5 becomes
                // -5, which makes useqty a net balance.
                requireQty = BigDecimal.ZERO.subtract(requireQty);
                // 记录行关系单据
                // 记录行的来源
                String demandbilltype = row.getString("demandbilltype").trim();
                String requireKey = getRequirePutKey(demandbilltype);
                String supplybilltype = row.getString("supplybilltype").trim();
                String supplybillf7 = row.getString("supplybillf7");
                String supplyKey = getSupplyPutKey(supplybilltype);
                // 判断是否为本次生成的计划订单供给
                boolean isThisGen = isNewPlanOrderSupply(supplybilltype, supplybillf7);
                String thisGenKey = getThisGenPutKey(supplybilltype);
                // This-run supply is treated as having no ordinary supply type, so its qty goes
                // only to the thisgen columns and is not counted twice. A blank demand bill type
                // adds no demand column.
                boolean supplyTypeIsNull = StringUtils.isBlank(supplybilltype) || isThisGen;
                boolean requireTypeIsNull = StringUtils.isBlank(demandbilltype);
                // The sets collect each column key once across all lines, so every key becomes a
                // single report column.
                if (!supplyTypeIsNull) {
                    supplySet.add(supplyKey);
                }
                if (!requireTypeIsNull) {
                    requireSet.add(requireKey);

                }
                if (isThisGen) {
                    thisGenSet.add(thisGenKey);
                }
                Map<String, Object> rowMap;
                // The first line for a key sets the base attributes (ishandle, operator, unit and
                // so on). Later lines with the same key only add quantities, so those attributes
                // come from whichever line was met first.
                if (map.get(key) == null) {
                    rowMap = new HashMap<>(16);
                    // 基础属性
                    rowMap.put("ishandle", row.get("ishandle"));
                    rowMap.put("material", row.get("material"));
                    rowMap.put("unit", row.get("unit"));
                    rowMap.put("materialattr", row.get("materialattr"));
                    rowMap.put("operator", row.get("operator"));
                    rowMap.put("bomversion", row.get("bomversion"));
                    rowMap.put("planscope", planscope);
                    rowMap.put("org", org);
                    rowMap.put("tracknumber", tracknumber);
                    rowMap.put("project",project);
                    rowMap.put("auxpty",auxpty);
                    rowMap.put("configuredcode", row.get("configuredcode"));

                    // The totals start at zero so the later BigDecimal additions never meet null.
                    rowMap.put("sumrequire", BigDecimal.ZERO);
                    rowMap.put("sumsupply", BigDecimal.ZERO);
                    rowMap.put("sumgen", BigDecimal.ZERO);
                    rowMap.put("useqty", BigDecimal.ZERO);

                    // 需求取负值
                    if (!requireTypeIsNull) {
                        rowMap.put(requireKey, requireQty);
                        rowMap.put("sumrequire", requireQty);
                    } else {
                        rowMap.put("", BigDecimal.ZERO);
                        rowMap.put("sumrequire", BigDecimal.ZERO);
                    }
                    // 供给 取值 正数
                    if (!supplyTypeIsNull) {
                        rowMap.put(supplyKey, qty);
                        rowMap.put("sumsupply", qty);
                    } else {
                        rowMap.put("", BigDecimal.ZERO);
                        rowMap.put("sumsupply", BigDecimal.ZERO);
                    }
                    // 本次生成的供给
                    if (isThisGen) {
                        rowMap.put(thisGenKey, qty);
                        rowMap.put("sumgen", qty);
                    } else {
                        rowMap.put("", BigDecimal.ZERO);
                        rowMap.put("sumgen", BigDecimal.ZERO);
                    }

                    // useqty = sumsupply + sumrequire + sumgen. For example, a line with supply
                    // qty 5 and demand -5 gives 0, while a this-run line with qty 20 gives 20.
                    rowMap.put("useqty", ((BigDecimal) rowMap.get("sumsupply"))
                            .add((BigDecimal) rowMap.get("sumrequire"))
                            .add((BigDecimal) rowMap.get("sumgen")));

                    map.put(key, rowMap);
                } else {
                    rowMap = map.get(key);
                    // 需求取负值
                    if (!requireTypeIsNull) {
                        // Adds to the per-bill-type column, creating it with this line's amount
                        // the first time the key appears in this row.
                        rowMap.put(requireKey,
                                rowMap.get(requireKey) == null ? requireQty : requireQty.add((BigDecimal) rowMap.get(requireKey)));
                        rowMap.put("sumrequire", ((BigDecimal) rowMap.get("sumrequire")).add(requireQty));
                    }

                    // 供给 取值 正数
                    if (!supplyTypeIsNull) {
                        rowMap.put(supplyKey,
                                rowMap.get(supplyKey) == null ? qty : qty.add((BigDecimal) rowMap.get(supplyKey)));
                        rowMap.put("sumsupply", ((BigDecimal) rowMap.get("sumsupply")).add(qty));
                    }
                    if (isThisGen) {
                        rowMap.put(thisGenKey, rowMap.get(thisGenKey) == null ? qty : qty.add((BigDecimal) rowMap.get(thisGenKey)));
                        rowMap.put("sumgen", ((BigDecimal) rowMap.get("sumgen")).add(qty));
                    }

                    // useqty is recomputed after every merged line, so it always reflects all
                    // lines folded into the row so far.
                    rowMap.put("useqty", ((BigDecimal) rowMap.get("sumsupply"))
                            .add((BigDecimal) rowMap.get("sumrequire"))
                            .add((BigDecimal) rowMap.get("sumgen")));
                }
            }
            // A list receives its distinct keys and then its total key last, but only when at
            // least one key was found. An empty list produces no columns for that group.
            if (!supplySet.isEmpty()) {
                supplyList.addAll(supplySet);
                supplyList.add("sumsupply");
            }
            if (!requireSet.isEmpty()) {
                requireList.addAll(requireSet);
                requireList.add("sumrequire");
            }
            if (!thisGenSet.isEmpty()) {
                thisGenList.addAll(thisGenSet);
                thisGenList.add("sumgen");
            }

            // Each list is stored as its toString form, a bracketed, comma-separated text.
            // getColumns strips the brackets and splits on commas, so column keys must not contain
            // commas.
            columnList.add(supplyList.toString());
            columnList.add(requireList.toString());
            columnList.add(thisGenList.toString());
            // Stores the column keys for getColumns, which has to run later on this same thread.
            threadLocal.set(columnList);
        } finally {
            dataSet.close();
        }
    }

    /**
     * Returns true only when both tests pass: the supply bill is mrp_planorder or
     * mrp_collaborativeorder, and the supply bill type starts with one of two localized prefixes.
     */
    private boolean isNewPlanOrderSupply(String supplybilltype, String supplybillf7) {
        boolean flag = StringUtils.equals(supplybillf7, "mrp_planorder")
                || StringUtils.equals(supplybillf7, "mrp_collaborativeorder");
        return flag && (
                StringUtils.startsWith(supplybilltype, ResManager.loadKDString("", "SummaryListRptQuery_0", "", new Object[0]))
                        || StringUtils.startsWith(supplybilltype, ResManager.loadKDString("", "SummaryListRptQuery_1", "", new Object[0]))
        );
    }

    /**
     * Maps a demand bill type to its column key. addColumn builds the caption from the key minus
     * its first and last character, so the key form and that trimming must stay in step.
     */
    private String getRequirePutKey(String type){
        return String.format("",type);
    }

    /**
     * Maps a supply bill type to its column key, under the same caption rule as the demand keys.
     */
    private String getSupplyPutKey(String type){
        return String.format("",type);
    }

    /**
     * Maps a this-run supply bill type to its column key, under the same caption rule.
     */
    private String getThisGenPutKey(String type){
        return String.format("",type);
    }

    /**
     * Starts from the configured columns and adds dynamic child columns to the groups whose field
     * keys are require, supply and thisgen. When query has not stored keys on this thread, the
     * columns are returned unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);

        List<String> list = threadLocal.get();
        if (list != null && list.size() > 2) {
            String supply = list.get(0);
            // 因为是list转换而来只需要考虑每次头部和尾部中括号各占的一个字符
            String[] supplyArr = supply.substring(1, supply.length() - 1).split(",");

            String require = list.get(1);
            String[] requireArr = require.substring(1, require.length() - 1).split(",");

            String thisGen = list.get(2);
            String[] thisGenArr = thisGen.substring(1, thisGen.length() - 1).split(",");
            // Only top-level ReportColumnGroup entries are examined; other columns and other group
            // keys are left as they are.
            for(int i = 0; i < cols.size(); i++) {
                if (cols.get(i) instanceof ReportColumnGroup) {
                    ReportColumnGroup g = (ReportColumnGroup) cols.get(i);
                    String key = g.getFieldKey();
                    switch (key) {
                        case "require":
                            addColumn(g, requireArr, "sumrequire");
                            break;
                        case "supply":
                            addColumn(g, supplyArr, "sumsupply");
                            break;
                        case "thisgen":
                            addColumn(g, thisGenArr, "sumgen");
                            break;
                        default:
                    }
                }
            }
        }
        // The thread-local is always removed here, so keys from one report run cannot carry over
        // to a later run on the same pooled thread.
        threadLocal.remove();
        return cols;
    }

    /**
     * After splitting, each piece keeps the leading space left by the list's ", " separator, so it
     * is trimmed before use. A blank piece, which comes from an empty list "[]", is skipped. Each
     * column is right-aligned, shows zeros and is measured in the row's unit field.
     */
    private void addColumn(ReportColumnGroup g, String[] arr, String sumKey) {
        for (String pk : arr) {
            if(!"".equals(pk.trim())) {
                ReportColumn qty = new ReportColumn();
                if (sumKey.equals(pk.trim())) {
                    qty.setCaption(new LocaleString(ResManager.loadKDString("", "SummaryListRptQuery_2", "", new Object[0])));
                    qty.setFieldKey(sumKey);
                }else {
                    // The caption is the trimmed key with its first and last character removed;
                    // for example, a key of length 6 yields the 4 characters from index 1 to index
                    // 4.
                    qty.setCaption(new LocaleString(pk.trim().substring(1, pk.trim().length() - 1)));
                    qty.setFieldKey(pk.trim());
                }
                qty.setWidth(new LocaleString(""));
                qty.setFieldType("qty");
                qty.setMeasureUnitField("unit");
                qty.setZeroShow(true);
                ColumnStyle c = new ColumnStyle();
                c.setTextAlign("right");
                qty.setStyle(c);
                g.getChildren().add(qty);
            }
        }
    }
}
