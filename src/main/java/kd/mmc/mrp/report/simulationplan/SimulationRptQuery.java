/*
 * Builds the rows of the simulation detail report. query reads mrp_simulationdetail entries for
 * the selected run log and materials, and turns each entry into up to two report rows: a demand
 * row typed "B" and a supply row typed "A". Each is produced only when its quantity is positive.
 * Material ids gathered in the same loop drive a single bd_material lookup that fills the base
 * unit column. Rows are appended to a DataSet whose 15 columns are in the order the fields are
 * added, and every Object array index must follow that order.
 */
package kd.mmc.mrp.report.simulationplan;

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
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimulationRptQuery extends AbstractReportListDataPlugin {

    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filter = queryParam.getFilter();

        DynamicObject runlog = filter.getDynamicObject("runlogfilter");

        // Entries are matched on the run log's number, not its id, because caculatelog holds the
        // number.
        QFilter q1 = new QFilter("caculatelog", "=", runlog.getString("number"));
        DynamicObjectCollection col = filter.getDynamicObjectCollection("materialfilter");
        // Materials are matched by primary key, so the selected collection is reduced to a set of
        // pk values.
        Set<Object> idSet = new HashSet<>(col.size());
        col.forEach(e -> idSet.add(e.getPkValue()));
        q1.and(new QFilter("entryentity.material", "in", idSet));
        String selectField = "entryentity.material material,entryentity.demandauxpty demandauxpty,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,entryentity.adjustsuggest adjustsuggest,"
                + "entryentity.requireorg requireorg,entryentity.demanddate demanddate,entryentity.demandbilltype demandbilltype,entryentity.billno billno,entryentity.billentryseq billentryseq,"
                + "entryentity.demandqty demandqty,entryentity.demandbillf7 demandbillf7,entryentity.billid billid,entryentity.supplyorg supplyorg,entryentity.supplydate supplydate,"
                + "entryentity.supplybilltype supplybilltype,entryentity.supplybillno supplybillno,entryentity.supplybillentryseq supplybillentryseq,entryentity.supplyqty supplyqty,"
                + "entryentity.supplybillf7 supplybillf7,entryentity.supplybillid supplybillid";
        // Results are sorted by material, so report rows come out grouped by material, with an
        // entry's demand row before its supply row.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_simulationdetail", selectField,
                new QFilter[]{q1}, "entryentity.material");
        // Column indexes: 0 material, 1 auxpty, 2 configuredcode, 3 tracknumber, 4 type, 5 org, 6
        // date, 7 billtype, 8 billno, 9 billrow, 10 qty, 11 unit, 12 adjust, 13 billentity, 14
        // billid.
        ArrayList<Field> fields = new ArrayList<Field>(16);
        fields.add(new Field("material", DateType.LongType, true));
        fields.add(new Field("auxpty", DateType.LongType, true));
        fields.add(new Field("configuredcode", DateType.LongType, true));
        fields.add(new Field("tracknumber", DateType.LongType, true));
        fields.add(new Field("type", DateType.StringType, true));
        fields.add(new Field("org", DateType.LongType, true));
        fields.add(new Field("date", DateType.DateType, true));
        fields.add(new Field("billtype", DateType.StringType, true));
        fields.add(new Field("billno", DateType.StringType, true));
        fields.add(new Field("billrow", DateType.StringType, true));
        fields.add(new Field("qty", DateType.BigDecimalType, true));
        fields.add(new Field("unit", DateType.LongType, true));
        fields.add(new Field("adjust", DateType.StringType, true));
        fields.add(new Field("billentity", DateType.StringType, true));
        fields.add(new Field("billid", DateType.StringType, true));

        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        List<Object[]> list = new ArrayList<>(8);
        // Every material id read is collected, even from entries that yield no row, and the set
        // feeds the base-unit query after the loop.
        Set<Long> set = new HashSet<>(8);
        // Each entry yields zero, one or two rows. With demandqty 5 and supplyqty 0 only the "B"
        // row is built, and with both at 0 the entry adds nothing.
        for (Row row : queryDataSet) {
            //父物料
            Long material = row.getLong("material");
            //需求辅助属性
            Long auxpty = row.getLong("demandauxpty");

            Long configuredcode = row.getLong("configuredcode");

            Long tracknumber = row.getLong("tracknumber");
            //调整建议
            String adjustsuggest = row.getString("adjustsuggest");

            //基础单位
            set.add(material);

            // The null test comes before getBigDecimal, so a missing quantity is skipped instead
            // of compared. Zero and negative quantities are also skipped.
            if (row.get("demandqty") != null && row.getBigDecimal("demandqty").compareTo(BigDecimal.ZERO) > 0) {
                Object[] ob = new Object[fields.size()];
                ob[0] = material;
                ob[1] = auxpty;
                ob[2] = configuredcode;
                ob[3] = tracknumber;
                ob[4] = "B";//需求
                ob[5] = row.getLong("requireorg");
                ob[6] = row.getDate("demanddate");
                ob[7] = row.getString("demandbilltype");
                ob[8] = row.getString("billno");
                ob[9] = row.getString("billentryseq");
                ob[10] = row.getBigDecimal("demandqty");
                // 0L only holds the unit slot; the real base unit is written over it after the
                // bd_material query.
                ob[11] = 0L;
                ob[12] = adjustsuggest;
                // Column 13 is what SimulationRptPlugin reads as billentity, so for a demand row
                // the demand bill's F7 value becomes the form opened on click, and column 14 its
                // id.
                ob[13] = row.getString("demandbillf7");
                ob[14] = row.getString("billid");
                list.add(ob);
            }

            // The supply row reuses the entry's material, auxiliary property, configuration code,
            // track number and adjust suggestion, but takes org, date, bill and quantity from the
            // supply fields.
            if (row.get("supplyqty") != null && row.getBigDecimal("supplyqty").compareTo(BigDecimal.ZERO) > 0) {
                Object[] ob = new Object[fields.size()];
                //父物料
                ob[0] = material;
                //需求辅助属性
                ob[1] = auxpty;

                ob[2] = configuredcode;

                ob[3] = tracknumber;

                ob[4] = "A";//供给
                ob[5] = row.getLong("supplyorg");
                ob[6] = row.getDate("supplydate");
                ob[7] = row.getString("supplybilltype");
                ob[8] = row.getString("supplybillno");
                ob[9] = row.getString("supplybillentryseq");
                ob[10] = row.getBigDecimal("supplyqty");
                ob[11] = 0L;
                ob[12] = adjustsuggest;
                // For a supply row, billentity and billid come from the supply bill, so clicking
                // its bill number opens the supply bill.
                ob[13] = row.getString("supplybillf7");
                ob[14] = row.getString("supplybillid");
                list.add(ob);
            }
        }
        //获取基础单位
        DataSet unitDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,baseunit", new QFilter[]{new QFilter("id", "in", set)}, null);
        // Base units are keyed by material id as Long, matching the Long stored in column 0.
        Map<Long, Object> unitMap = new HashMap<>(8);
        unitDataSet.forEach(e -> unitMap.put(e.getLong("id"), e.get("baseunit")));
        for (Object[] obj : list) {
            // A material with no bd_material record gives null here, which replaces the 0L
            // placeholder.
            obj[11] = unitMap.get(obj[0]);
            // Rows are appended only after the unit is filled, in the same order as the query.
            builder.append(obj);
        }

        return builder.build();
    }

}
