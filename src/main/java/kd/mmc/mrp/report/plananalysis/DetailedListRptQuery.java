/*
 * Reads the detail entries of mrp_calcdetail for one calculation log, material and material
 * attribute, ordered by entry id. It optionally narrows them to one organisation. For each entry
 * it derives a quantity, then emits up to two rows into a six-column in-memory data set: one for
 * the demand bill and one for the supply bill. Entries with no demand or supply bill type give no
 * row on that side.
 */
package kd.mmc.mrp.report.plananalysis;

import java.math.BigDecimal;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * MRP计算明细表取数：计划运算号、物料、物料属性、组织下的计算明细，与汇总表同样过滤；
 * 每个需求单据一行（数量取负，单据号放在来源单据），每个供给单据一行
 */
public class DetailedListRptQuery extends AbstractReportListDataPlugin {

    /**
     * The class name is the algo key for both the detail query and the result builder.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        FilterInfo filter = reportQueryParam.getFilter();
        // The filter must carry a calculation log and a material. The log is matched by its number
        // and the material by its primary key.
        QFilter qFilter = new QFilter("caculatelog", "=", filter.getDynamicObject("calclogno").getString("number"));
        qFilter.and(new QFilter("entryentity.material", "=", filter.getDynamicObject("materialnumber").getPkValue()));
        qFilter.and(new QFilter("entryentity.materialattr", "=", filter.getString("materialattr")));
        DynamicObject org = filter.getDynamicObject("planorg");
        // With no plan organisation this stays null inside the filter array. Otherwise it keeps
        // entries whose supply or requiring organisation is the chosen one.
        QFilter qFilterOrg = null;
        if (org != null) {
            qFilterOrg = new QFilter("entryentity.supplyorg", "=", org.getPkValue());
            qFilterOrg.or(new QFilter("entryentity.requireorg", "=", org.getPkValue()));
        }
        String selectStr = "entryentity.demandbilltype demandbilltype,entryentity.demandbillno demandbillno,"
                + "entryentity.demandbillf7 demandbillf7,entryentity.demandbillid demandbillid,entryentity.demandqty demandqty,"
                + "entryentity.supplybilltype supplybilltype,entryentity.supplybillno supplybillno,"
                + "entryentity.supplybillf7 supplybillf7,entryentity.supplybillid supplybillid,entryentity.supplyqty supplyqty,"
                + "entryentity.exception exceptionnumber";
        // Demand rows put their bill number in source and leave billno empty. Supply rows do the
        // reverse, so the bill side can be told from the row.
        Field[] fields = {new Field("billtype", DataType.StringType), new Field("billno", DataType.StringType),
                new Field("source", DataType.StringType), new Field("billentity", DataType.StringType),
                new Field("billid", DataType.StringType), new Field("qty", DataType.BigDecimalType)};
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        try (DataSet lines = QueryServiceHelper.queryDataSet(algoKey, "mrp_calcdetail", selectStr,
                new QFilter[]{qFilter, qFilterOrg}, "entryentity.id")) {
            for (Row row : lines) {
                // A missing supply or demand quantity counts as zero, so the comparisons below
                // always have values.
                BigDecimal supplyQty = row.get("supplyqty") == null ? BigDecimal.ZERO : row.getBigDecimal("supplyqty");
                BigDecimal requireQty = row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");
                // 与汇总表相同：需求数量为正且不大于供给数量时取需求数量，否则取供给数量；数量为零且有异常的明细跳过
                BigDecimal qty = requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0 ? requireQty : supplyQty;
                if (qty.compareTo(BigDecimal.ZERO) == 0 && StringUtils.isNotBlank(row.getString("exceptionnumber"))) {
                    continue;
                }
                if (StringUtils.isNotBlank(row.getString("demandbilltype"))) {
                    // The demand row uses the raw demand quantity negated, not the derived one.
                    // Demand 10 with supply 8 yields -10 here and 8 on the supply row.
                    builder.append(new Object[]{row.getString("demandbilltype"), "", row.getString("demandbillno"),
                            row.getString("demandbillf7"), row.getString("demandbillid"), requireQty.negate()});
                }
                if (StringUtils.isNotBlank(row.getString("supplybilltype"))) {
                    builder.append(new Object[]{row.getString("supplybilltype"), row.getString("supplybillno"), "",
                            row.getString("supplybillf7"), row.getString("supplybillid"), qty});
                }
            }
        }
        // All rows have already been copied into the builder, so the data set outlives the detail
        // query closed above.
        return builder.build();
    }
}
