/*
 * Builds a supply-and-demand list report in which each demand and supply row carries a running
 * available quantity. query reads the material and range filters and loads the configured demand
 * and supply data sources from the mrp_supdem_range record. unionSources then pulls one DataSet
 * per source through getDemand or getSupply and getSource, and unions them. addLeftQty sorts the
 * result and appends the running balance. The fields are filled by query and read by the private
 * methods, so query must run first on an instance. getColumns declares the displayed columns
 * separately from the data path.
 */
package kd.mmc.mrp.report.supdem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.util.ReportUtil;
import kd.mmc.mrp.utils.DataSourceUtil;

public class SupplyDemandListQueryPlugin extends AbstractReportListDataPlugin {

    private static final String MT = "keymaterial";
    private static final String RANGE = "range";
    private static final String TB_RANGE = "mrp_supdem_range";
    private static final String DEMAND_CONF = "demandconfig";
    private static final String SUPPLY_CONF = "supplyconfig";
    private static final String ENTRY_DEM = "demandentry";
    private static final String ENTRY_SUP = "supplyentry";
    /**
     * masterIdSet restricts every source query to the chosen materials. demConfig and supConfig
     * are LinkedHashSets, so sources are unioned in the order of the setting's entry rows and
     * repeated config ids are queried once.
     */
    private Set<Long> masterIdSet, demConfig, supConfig;
    /**
     * Derived from the range filter: "1" sets both flags, "2" sets only showDem, "3" sets only
     * showSup, and any other value leaves both false.
     */
    private boolean showDem, showSup;

    public SupplyDemandListQueryPlugin(){
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        FilterItemInfo mtItem = filter.getFilterItem(MT);

        // Each selected material contributes its masterid rather than its own id, and the HashSet
        // collapses materials that share a master.
        List<DynamicObject> value = (List<DynamicObject>) mtItem.getValue();
        this.masterIdSet = new HashSet<>(value.size());
        for(DynamicObject dyn : value){
            masterIdSet.add(dyn.getLong("masterid"));
        }

        FilterItemInfo rangeItem = filter.getFilterItem(RANGE);
        String range = rangeItem.getString();
        showDem = "1".equals(range) || "2".equals(range);
        showSup = "1".equals(range) || "3".equals(range);

        // The filter 1 = 1 matches every row, so this loads the single range-setting record with
        // only the two entry fields it needs.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(TB_RANGE, ENTRY_DEM + "." + DEMAND_CONF + "," + ENTRY_SUP + "." + SUPPLY_CONF
                , new QFilter[]{new QFilter("1","=", "1", true)});
        DynamicObjectCollection dem = dyn.getDynamicObjectCollection(ENTRY_DEM);
        demConfig = new LinkedHashSet<>(dem.size());
        for(DynamicObject obj : dem){
            // The "_id" suffix reads the referenced data-config id directly instead of the loaded
            // base-data object.
            demConfig.add(obj.getLong(DEMAND_CONF + "_id"));
        }
        DynamicObjectCollection sup = dyn.getDynamicObjectCollection(ENTRY_SUP);
        supConfig = new LinkedHashSet<>(sup.size());
        for(DynamicObject obj : sup){
            supConfig.add(obj.getLong(SUPPLY_CONF + "_id"));
        }

        return unionSources();
    }

    private DataSet unionSources() {
        // Collects demand sources first, then supply sources, one DataSet per config id.
        List<DataSet> ds = new ArrayList<>(8);

        if(showDem) {
            for (Long dem : demConfig) {
                DataSet source = getDemand(dem);
                ds.add(source);
            }
        }

        if(showSup){
            for (Long sup : supConfig) {
                DataSet source = getSupply(sup);
                ds.add(source);
            }
        }

        // Chains unions left to right, for example demand configs d1, d2 and supply config s1 give
        // d1.union(d2).union(s1). This works because getSource emits the same column names in the
        // same order for every source.
        int size = ds.size();
        DataSet first = ds.get(0);
        for(int i = 1; i < size; i++){
            DataSet next = ds.get(i);
            first = first.union(next);
        }

        return addLeftQty(first);
    }

    private DataSet addLeftQty(DataSet dataSet) {
        // The first five sort keys keep each
        // material/configuredcode/auxproperty/tracknumber/project group in adjacent rows, and
        // billdate orders rows inside a group, which the running sum below relies on.
        DataSet ds = dataSet.orderBy(new String[]{"material","configuredcode","auxproperty","tracknumber","project","billdate"});
        String[] fieldNames = ds.getRowMeta().getFieldNames();

        List<String> sels = new ArrayList<>(fieldNames.length + 1);
        Collections.addAll(sels, fieldNames);

        // running balance per material/configuredcode/auxproperty/tracknumber/project
        StringBuilder leftqty = new StringBuilder();
        // Adds qty to the previous row's running value while all five dimensions match the
        // previous row, and restarts from qty when any differs. For example, supply 100 followed
        // by demands -30 and -50 of one group gives leftqty 100, 70 and 20.
        leftqty.append(" case when PreRowValue(material) = material and PreRowValue(configuredcode) = configuredcode and PreRowValue(auxproperty) = auxproperty and PreRowValue(tracknumber) = tracknumber and PreRowValue(project) = project then PreRowValue() + qty ")
                .append(" else qty end as leftqty ");
        sels.add(leftqty.toString());

        return ds.select(sels.toArray(new String[0]));
    }

    private DataSet getSupply(Long configId) {
        // Maps model fields to report column names. The output names and their order must match
        // getDemand's map, or the union in unionSources gets mismatched columns.
        Map<String,String> supFieldMap = new LinkedHashMap<>(8);
        supFieldMap.put("entryentity.supplyorgunit", "org");
        supFieldMap.put("entryentity.material", "material");
        supFieldMap.put("entryentity.baseunit", "unit");
        supFieldMap.put("entryentity.billdate", "billdate");
        supFieldMap.put("entryentity.qty", "qty");
        supFieldMap.put("entryentity.billid", "billid");
        supFieldMap.put("entryentity.billnumber", "billnumber");
        supFieldMap.put("entryentity.billentryseq", "billentryseq");
        supFieldMap.put("entryentity.configuredcode", "configuredcode");
        supFieldMap.put("entryentity.tracknumber", "tracknumber");
        supFieldMap.put("entryentity.materialflexprops", "auxproperty");
        supFieldMap.put("entryentity.projectnumber", "project");

        return getSource(configId,supFieldMap,false);
    }

    private DataSet getDemand(Long configId) {

        Map<String,String> demFieldMap = new LinkedHashMap<>(8);
        // Same output columns as getSupply, except that the organisation comes from
        // productionorgunit and the quantity comes from demandqty.
        demFieldMap.put("entryentity.productionorgunit", "org");
        demFieldMap.put("entryentity.material", "material");
        demFieldMap.put("entryentity.baseunit", "unit");
        demFieldMap.put("entryentity.billdate", "billdate");
        demFieldMap.put("entryentity.demandqty", "qty");
        demFieldMap.put("entryentity.billid", "billid");
        demFieldMap.put("entryentity.billnumber", "billnumber");
        demFieldMap.put("entryentity.billentryseq", "billentryseq");
        demFieldMap.put("entryentity.configuredcode", "configuredcode");
        demFieldMap.put("entryentity.tracknumber", "tracknumber");
        demFieldMap.put("entryentity.materialflexprops", "auxproperty");
        demFieldMap.put("entryentity.projectnumber", "project");

        // neg = true negates demand quantities so that the running leftqty nets demand against
        // supply.
        return getSource(configId,demFieldMap,true);
    }

    /**
     *
     * @param modelId 模型ID
     * @param fieldNeedMap 模型字段 => 供需记录字段名称
     * @param neg 是否需要转变为负数
     */
    private DataSet getSource(Long modelId, Map<String,String> fieldNeedMap, boolean neg) {
        // Reads the source bill value of this data config from the first column of the first row.
        // try-with-resources closes the lookup DataSet before the model data is queried.
        DataSet ds = QueryServiceHelper.queryDataSet(
                "MetaConsts.Metas.MRPResDataSource", "mrp_resource_dataconfig", "billfieldtransfer.srcbill", new QFilter[]{new QFilter("id","=",modelId)}, null);
        String srcTypeName = null;
        try (ds){
            srcTypeName = ds.iterator().next().getString(0);
        }

        // Fetches the model's rows limited to the material masters taken from the filter.
        DataSet modelData = DataSourceUtil.getDataSetByModel(modelId, masterIdSet);
        List<String> selFields = new ArrayList<>(8);

        Set<String> fields = new HashSet<>(8);
        // The model's actual column names decide below whether each mapped field can be selected
        // or must be filled with a constant.
        Collections.addAll(fields, modelData.getRowMeta().getFieldNames());

        Set<String> defaultZeroFields = getSetDefaultZeroCols();

        // A mapped field the model lacks becomes a constant. Dimension columns get 0L and the rest
        // get null, so a model without entryentity.projectnumber yields "0L project" and one
        // without entryentity.billid yields "null billid".
        for(Map.Entry<String,String> entry : fieldNeedMap.entrySet()){
            String modelField = entry.getKey();
            String col = entry.getValue();
            if(!fields.contains(modelField)){
                if(defaultZeroFields.contains(col)){
                    selFields.add("0L " + col);
                }else {
                    selFields.add("null " + col);
                }
            }else {
                // Renames a present field, for example "entryentity.qty AS qty".
                selFields.add(String.format("%s AS %s", modelField, col));
            }
        }

        DataSet select = modelData.select(selFields.toArray(new String[0]));
        String[] fieldNames = select.getRowMeta().getFieldNames();
        List<String> sels = new ArrayList<>(8);
        for(String fieldName : fieldNames){
            // Only the qty column is rewritten: a demand qty of 30 becomes -30, and supply
            // quantities pass through unchanged.
            if("qty".equals(fieldName)){
                if(neg){
                    sels.add("-1*qty as qty");
                }else {
                    sels.add("qty");
                }
            }else {
                sels.add(fieldName);
            }
        }

        sels.add("'" + srcTypeName + "' srctype");
        sels.add(modelId + " config");
        sels.add("billnumber + '_' + cast(billentryseq as String) billtag");
        return select.select(sels.toArray(new String[0]));
    }

    /**
     * Lists the dimension columns that getSource fills with 0 instead of null when a model lacks
     * them. This gives every row of such a source the same concrete value for that dimension.
     */
    private Set<String> getSetDefaultZeroCols() {
        Set<String> defaultZeroFields = new HashSet<>(8);
        defaultZeroFields.add("material");
        defaultZeroFields.add("org");
        defaultZeroFields.add("configuredcode");
        defaultZeroFields.add("tracknumber");
        defaultZeroFields.add("auxproperty");
        defaultZeroFields.add("project");
        return defaultZeroFields;
    }
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // The incoming list is discarded and rebuilt, so the order of the adds below is the
        // display order of the report.
        columns = new ArrayList<>(20);
        ReportColumn org = ReportUtil.createColumn(ResManager.loadKDString("业务组织","SupplyDemandListQueryPlugin_0",
                "mmc-mrp-report",new Object[0]), "org" , "basedata");
        org.setEntityId("bos_org");
        columns.add(org);

        ReportColumn mt = ReportUtil.createColumn(ResManager.loadKDString("物料编码","SupplyDemandListQueryPlugin_1",
                "mmc-mrp-report",new Object[0]), "material" , "basedata");
        mt.setEntityId("bd_material");
        mt.setDisplayProp("number");
        columns.add(mt);

        // Shows the name property of the material base data referenced by the material column,
        // beside its number.
        ReportColumn mtName = ReportColumn.createBaseDataPropColumn("materialname","material", "name");
        mtName.setCaption(new LocaleString(ResManager.loadKDString("物料名称","SupplyDemandListQueryPlugin_2",
                "mmc-mrp-report",new Object[0])));
        columns.add(mtName);

        ReportColumn cc = ReportUtil.createColumn(ResManager.loadKDString("配置号","SupplyDemandListQueryPlugin_3",
                "mmc-mrp-report",new Object[0]), "configuredcode" , "basedata");
        cc.setEntityId("bd_configuredcode");
        cc.setDisplayProp("number");
        columns.add(cc);

        ReportColumn tn = ReportUtil.createColumn(ResManager.loadKDString("跟踪号","SupplyDemandListQueryPlugin_4",
                "mmc-mrp-report",new Object[0]), "tracknumber" , "basedata");
        tn.setEntityId("bd_tracknumber");
        tn.setDisplayProp("number");
        columns.add(tn);

        ReportColumn pj = ReportUtil.createColumn(ResManager.loadKDString("项目号",
                "SupplyDemandListQueryPlugin_18", "mmc-mrp-report",new Object[0]), "project","basedata");
        pj.setEntityId("bd_project");
        pj.setDisplayProp("number");
        columns.add(pj);

        ReportColumn ap = ReportUtil.createColumn(ResManager.loadKDString("辅助属性",
                "SupplyDemandListQueryPlugin_17", "mmc-mrp-report",new Object[0]), "auxproperty", "flex");
        columns.add(ap);

        ReportColumn unit = ReportUtil.createColumn(ResManager.loadKDString("计量单位","SupplyDemandListQueryPlugin_5",
                "mmc-mrp-report",new Object[0]), "unit" , "unit");
        unit.setEntityId("bd_measureunits");
        columns.add(unit);


        columns.add(ReportUtil.createColumn(ResManager.loadKDString("日期","SupplyDemandListQueryPlugin_6",
                "mmc-mrp-report",new Object[0]), "billdate" , "date"));

        ReportColumn config = ReportUtil.createColumn(ResManager.loadKDString("供需类型","SupplyDemandListQueryPlugin_7",
                "mmc-mrp-report",new Object[0]), "config" , "basedata");
        // The config column holds the data-config id written by getSource, displayed as
        // mrp_resource_dataconfig base data.
        config.setEntityId("mrp_resource_dataconfig");
        columns.add(config);

        ReportColumn qty = ReportUtil.createColumn(ResManager.loadKDString("数量","SupplyDemandListQueryPlugin_8",
                "mmc-mrp-report",new Object[0]), "qty" , "qty");
        // Quantity display is tied to each row's unit column.
        qty.setMeasureUnitField("unit");
        columns.add(qty);

        ReportColumn leftQty = ReportUtil.createColumn(ResManager.loadKDString("可用量","SupplyDemandListQueryPlugin_9",
                "mmc-mrp-report",new Object[0]), "leftqty" , "qty");
        // The running balance from addLeftQty uses the same unit as qty.
        leftQty.setMeasureUnitField("unit");
        columns.add(leftQty);

        columns.add(ReportUtil.createColumn(ResManager.loadKDString("父项编码","SupplyDemandListQueryPlugin_10",
                "mmc-mrp-report",new Object[0]), "parentnumber" , "text"));

        columns.add(ReportUtil.createColumn(ResManager.loadKDString("供需来源","SupplyDemandListQueryPlugin_11",
                "mmc-mrp-report",new Object[0]), "billtag" , "text"));

        columns.add(ReportUtil.createColumn(ResManager.loadKDString("供需方","SupplyDemandListQueryPlugin_12",
                "mmc-mrp-report",new Object[0]), "srcorg" , "text"));

        columns.add(ReportUtil.createColumn(ResManager.loadKDString("单据id","SupplyDemandListQueryPlugin_13",
                "mmc-mrp-report",new Object[0]), "billid" , "text",true));

        columns.add(ReportUtil.createColumn(ResManager.loadKDString("单据编码","SupplyDemandListQueryPlugin_14",
                "mmc-mrp-report",new Object[0]), "billnumber" , "text",true));

        columns.add(ReportUtil.createColumn(ResManager.loadKDString("单据分录行号","SupplyDemandListQueryPlugin_15",
                "mmc-mrp-report",new Object[0]), "billentryseq" , "integer",true));

        columns.add(ReportUtil.createColumn(ResManager.loadKDString("来源类型","SupplyDemandListQueryPlugin_16",
                "mmc-mrp-report",new Object[0]), "srctype" , "text",true));

        return columns;
    }
}
