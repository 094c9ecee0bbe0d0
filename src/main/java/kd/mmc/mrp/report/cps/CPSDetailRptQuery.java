/*
 * Builds the rows of the plan-expansion detail report from two sources, the plan detail entries
 * and the kit-shortage entries of one calculation log. Both sources are read with the same filters
 * and the same column aliases so they can be unioned. The level-0 rows of each are first grouped
 * per demand bill and entry into top-level totals. The union is then optionally narrowed to one
 * child material, and its level-0 rows receive the latest child supply date. Base units are joined
 * from material master data, and the top-level totals are joined back on bill id and entry id.
 */
package kd.mmc.mrp.report.cps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划展开明细报表插件
 *
 */
public class CPSDetailRptQuery extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        FilterInfo filter = param.getFilter();
        QFilter[] qFilter = this.getQFilter(filter);
        String detailSQL = this.getDetailSQL();

        // 查询计划明细数据
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_detail",
                detailSQL, qFilter, null);
        // Rows whose exception number contains 101 or 87 anywhere are dropped. This is a substring
        // match, so a value such as 1870 is dropped as well.
        detailDataSet = detailDataSet.where("exceptionnumber not like '%101%'");
        detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");

        String shortageSQL = this.getShortageSQL();
        // 查询齐套缺料数据
        DataSet shortageDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_shortage",
                shortageSQL, qFilter, null);

        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%101%'");
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");

        // Level-0 rows are the top items of each demand bill. Their id columns get a 1 suffix so
        // that the later join on e_billid and e_billentryid has distinct column names on each
        // side.
        DataSet detailTopDataSet = detailDataSet.where("e_level = '0'").select(
                "e_billid e_billid1," + "e_billentryid e_billentryid1," + "e_material e_topmaterial," +
                        "e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");

        // A shortage row without a supply bill type gets the localized label only when its derived
        // supply quantity is positive. For example, srcdemandqty 100 with adjustqty 30 gives 70,
        // so the label is set, while adjustqty 100 gives 0 and the type stays empty.
        shortageDataSet = shortageDataSet
                .updateField(
                        "e_supplybilltype",
                        String.format(
                                "case when e_supplybilltype = '' then (case when e_supplyqty > 0 then '%s' else '' end) else e_supplybilltype end",
                                ResManager.loadKDString("齐套建议计划", "CPSDetailRptQuery_0", "mmc-mrp-report",
                                        new Object[0])));

        DataSet shortageTopDataSet = shortageDataSet
                .where("e_level = '0'").select(
                        "e_billid e_billid1," + "e_billentryid e_billentryid1," + "e_material e_topmaterial," +
                                "e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");

        DataSet topUnionDataSet = detailTopDataSet.union(shortageTopDataSet);
        // Produces one row per bill and entry. The required quantities of the matching detail and
        // shortage top rows are summed into e_cpsqty, so 60 and 40 give 100. Material, configured
        // code, track number and auxiliary property take the maximum.
        DataSet topDataSet = topUnionDataSet.groupBy(new String[]{"e_billid1", "e_billentryid1"})
                .max("e_topmaterial").sum("e_requireqty", "e_cpsqty").max("e_configuredcode", "e_topconfiguredcode")
                .max("e_tracknumber", "e_toptracknumber").max("e_auxpty", "e_topauxpty").finish();

        DataSet union = detailDataSet.union(shortageDataSet);

        // 根据子项物料过滤
        if (filter.getValue("filter_childmaterial") != null) {
            // This filter runs after topDataSet is built, so the top-level totals still cover the
            // whole bill entry when only one child material is shown. If the level-0 row is
            // filtered out here, no row in that group receives the copied supply date.
            union = union.where("e_material = " + filter.getDynamicObject("filter_childmaterial").getPkValue());
        }
        final RowMeta rowMeta = union.getRowMeta();
        // Within each bill and entry, the latest non-null supply date among rows whose level is
        // not "0" is copied onto the level-0 rows. Children dated the 3rd and the 10th give the
        // top row the 10th; with no dated children, the top row's date becomes null. Every row is
        // kept, with the input schema.
        union = union.groupBy(new String[]{"e_billid", "e_billentryid"}).reduceGroup(new ReduceGroupFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Object[]> reduce(Iterator<Row> iterator) {

                List<Object[]> arrays = new ArrayList<>(8);
                Date date = null;
                while (iterator.hasNext()) {
                    Object[] arr = new Object[rowMeta.getFieldCount()];
                    Row row = iterator.next();
                    for (int i = 0; i < rowMeta.getFields().length; i++) {
                        arr[i] = row.get(rowMeta.getFields()[i].getName());
                    }

                    if (!"0".equals(row.getString("e_level")) && row.getDate("e_supplydate") != null
                            && (date == null || date.before(row.getDate("e_supplydate")))) {
                        date = row.getDate("e_supplydate");
                    }
                    arrays.add(arr);
                }

                for (Object[] arr : arrays) {
                    if ("0".equals(arr[rowMeta.getFieldIndex("e_level")])) {
                        arr[rowMeta.getFieldIndex("e_supplydate")] = date;
                    }
                }

                return arrays.iterator();
            }
        });

        // Collects the distinct material ids of the remaining rows. Iterating a copy leaves union
        // itself unconsumed for the joins below.
        Set<Long> materialSet = new HashSet<>(16);
        //根据物料id获取单位id
        union.copy().forEach(row -> {
            materialSet.add(row.getLong("e_material"));
        });

        DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                "id,baseunit e_unit",
                new QFilter[]{new QFilter("id", "in", materialSet)}, null);

        // The left join keeps rows whose material has no master record; their e_unit is null.
        DataSet dataSet = union.leftJoin(materialDataSet).on("e_material", "id")
                .select(union.getRowMeta().getFieldNames(), materialDataSet.getRowMeta().getFieldNames()).finish();

        // Adds the top-level columns, such as e_topmaterial and e_cpsqty, to every row of the same
        // bill entry, child rows included.
        DataSet finish = dataSet.leftJoin(topDataSet)
                .on("e_billid", "e_billid1").on("e_billentryid", "e_billentryid1")
                .select(dataSet.getRowMeta().getFieldNames(), topDataSet.getRowMeta().getFieldNames()).finish();

        // Within an entry, ordering by e_level places the level-0 top row before its children.
        return finish.orderBy(new String[]{"e_billid", "e_billentryid", "e_level"});
    }

    /**
     * 获取过滤条件
     */
    private QFilter[] getQFilter(FilterInfo filter) {
        // The log condition matches on the log's number, not its id, and needs filter_log to be
        // set, which the form plugin's verifyQuery enforces. Every other condition is added only
        // when its filter value is present; bill type and bill number are also skipped when they
        // are empty strings.
        List<QFilter> qfList = new ArrayList<QFilter>();
        DynamicObject runlog = filter.getDynamicObject("filter_log");
        qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
        if (filter.getValue("filter_requireorg") != null) {
            qfList.add(new QFilter("entryentity.requireorg", "=", filter.getDynamicObject("filter_requireorg")
                    .getPkValue()));
        }

        if (filter.getValue("filter_billtype") != null && !"".equals(filter.getString("filter_billtype"))) {
            qfList.add(new QFilter("entryentity.demandbilltype", "=", filter.getString("filter_billtype")));
        }

        if (filter.getValue("filter_billno") != null && !"".equals(filter.getString("filter_billno"))) {
            qfList.add(new QFilter("entryentity.billno", "=", filter.getString("filter_billno")));
        }

        if (filter.getValue("filter_rowno") != null) {
            qfList.add(new QFilter("entryentity.billentryseq", "=", filter.getInt("filter_rowno")));
        }

        if (filter.getValue("filter_material") != null) {
            qfList.add(new QFilter("entryentity.material", "=", filter.getDynamicObject("filter_material")
                    .getPkValue()));
        }
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * 计划明细SQL语句
     */
    private String getDetailSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.supmaterial e_material,");
        sql.append("entryentity.supmaterialattr e_materialattr,entryentity.supconfigcode e_configuredcode,");
        sql.append("entryentity.suptracknumber e_tracknumber,entryentity.supplyauxpty e_auxpty,");
        sql.append("entryentity.demandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.supplyqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.supplybilltype e_supplybilltype,entryentity.supplybillno e_supplybillno,");
        sql.append("entryentity.supplybillentryseq e_supplybillrow,");
        // Detail shortage is supply minus demand, e.g. 100 demanded and 70 supplied gives -30.
        sql.append("entryentity.supplyqty - entryentity.demandqty e_shortageqty,entryentity.supplydetail e_supplydetail,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber");
        return sql.toString();
    }

    /**
     * 齐套情况SQL语句
     */
    private String getShortageSQL() {
        // Uses the same aliases in the same order as getDetailSQL, so the two data sets union
        // column for column, but it reads the demand-side material and quantities. For example,
        // srcdemandqty 100 with adjustqty 30 yields e_supplyqty 70 and e_shortageqty -30.
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.material e_material,");
        sql.append("entryentity.materialattr e_materialattr,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.srcdemandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.supplybilltype e_supplybilltype,entryentity.supplybillno e_supplybillno,");
        sql.append("entryentity.supplybillentryseq e_supplybillrow,");
        sql.append("0-entryentity.adjustqty e_shortageqty,entryentity.supplydetail e_supplydetail,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber");
        return sql.toString();
    }
}
