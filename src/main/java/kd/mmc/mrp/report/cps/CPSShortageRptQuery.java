/*
 * Builds a material shortage report for one MRP calculation log by reading mrp_cps_detail and
 * mrp_cps_shortage with the same filters, reshaping both into one column layout and unioning them.
 * query derives plan, inventory and in-transit quantities per row, gives each level-0 row the
 * latest supply date of its lower-level rows, joins the base unit from bd_material, groups in
 * summary or layered form, then attaches top-level material data per source bill row. headFilter
 * applies the grid's header filters and sort last, using getMaterialSql and timeAndDateFilter.
 * getColumns hides the level column in summary mode to match group4Summary's output.
 */
package kd.mmc.mrp.report.cps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.util.FilterDUtils;

/**
 * 缺料报表
 */
public class CPSShortageRptQuery extends AbstractReportListDataPlugin {

	/**
	 * report查询方法
	 */
	@Override
	public DataSet query(ReportQueryParam qParam, Object paramObj) throws Throwable {

		FilterInfo filter = qParam.getFilter();
		// The same filter array is passed to both entity queries, so detail and shortage rows
		// share the calculation log and optional header conditions.
		QFilter[] qfs = this.getQFilter(filter);
		// mrp_cps_detail
		String detailSQL = this.getDetailSQL();
		DataSet detailDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_detail", detailSQL, qfs,
				null);
		// Both wildcards make this a substring match, so any exception number whose text contains
		// the sequence is dropped, including longer values that embed it.
		detailDS = detailDS.where("exceptionnumber not like '%101%'");
		detailDS = detailDS.where("exceptionnumber not like '%87%'");
		// 调整计划数量
		detailDS = detailDS.updateField("e_planqty",
				"case when editreason = 'PLAN' then e_supplyqty else 0 end");
		// 计算库存数量在途数量
		detailDS = detailDS.addFields(new String[] { "case when editreason = 'PLAN' then 0 else (case when ishandle then e_supplyqty else 0 end) end",
				"case when editreason = 'PLAN' then 0 else (case when ishandle then 0 else e_supplyqty end) end" }, new String[] { "e_invqty", "e_wayqty" });

		// mrp_cps_shortage
		String shortageSQL = this.getShortageSQL();
		// Example of the shortage adjustments: srcdemandqty 100, adjustqty 30 and planned
		// supplyqty 20 give e_shortageqty -30 and e_supplyqty 70. Because e_planqty is non-zero it
		// becomes 100 - 30 - 20 = 50, and with ishandle true e_invqty = 70 - 50 = 20 and e_wayqty
		// = 0. With a null or zero e_planqty, the plan quantity becomes 70 and e_invqty becomes 0.
		DataSet shortageDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_shortage", shortageSQL,
				qfs, null);
		shortageDS = shortageDS.where("exceptionnumber not like '%101%'");
		shortageDS = shortageDS.where("exceptionnumber not like '%87%'");
		// 调整计划数量
		shortageDS = shortageDS.updateField("e_planqty",
				                            "case when NullToZero(e_planqty) = 0 then e_requireqty - abs(e_shortageqty) else e_requireqty - abs(e_shortageqty) - e_planqty end");
		// 计算库存数量在途数量
		shortageDS = shortageDS.addFields(new String[] { "case when ishandle then e_supplyqty - e_planqty else 0 end",
						"case when ishandle then 0 else e_supplyqty - e_planqty end" },new String[] { "e_invqty", "e_wayqty" });
		// 取层级为0的物料信息
		DataSet detailTopDS = detailDS.where("e_level = '0'").select(
				"e_billid e_billid1,e_billentryid e_billentryid1,e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");
		// Bill keys are renamed to e_billid1/e_billentryid1 and the material to e_topmaterial, so
		// the later join onto report rows does not clash with their own columns.
		DataSet shortageTopDS = shortageDS.where("e_level = '0'").select(
				"e_billid e_billid1,e_billentryid e_billentryid1,e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");
		DataSet topUnionDS = detailTopDS.union(shortageTopDS);
		// One row per source bill row. e_cpsqty adds the level-0 demand from both entities, e.g.
		// 10 from detail plus 5 from shortage gives 15. The other top fields take the max, so only
		// one value survives when level-0 rows differ.
		DataSet topDS = topUnionDS.groupBy(new String[] { "e_billid1", "e_billentryid1" }).max("e_topmaterial")
				.sum("e_requireqty", "e_cpsqty").max("e_configuredcode", "e_topconfiguredcode")
				.max("e_tracknumber", "e_toptracknumber").max("e_auxpty", "e_topauxpty").finish();

		// The union relies on both queries producing the same aliases in the same order, with
		// e_invqty and e_wayqty appended last in each.
		DataSet ds = detailDS.union(shortageDS);
		// topDS is already built, so filtering by child material here still leaves top-level data
		// available for the join, even when the level-0 rows are removed.
		if (filter.getValue("filter_childmaterial") != null) {
			ds = ds.where("e_material = " + filter.getDynamicObject("filter_childmaterial").getPkValue());
		}
		// The reducer returns rows with this same meta, so grouping leaves the column layout
		// unchanged.
		RowMeta rowMeta = ds.getRowMeta();
		// 按源头单据行分组，求下级供应日期最大值并写入层级为0的行
		ds = ds.groupBy(new String[] { "e_billid", "e_billentryid" }).reduceGroup(new ReduceGroupFunction() {

			@Override
			public RowMeta getResultRowMeta() {
				return rowMeta;
			}

			@Override
			public Iterator<Object[]> reduce(Iterator<Row> rows) {
				// Every row is copied as is, while the latest e_supplydate among non-zero levels
				// is tracked. For example, level-1 supply dates on day 3 and day 5 give day 5 to
				// the level-0 row. A group with no dated lower-level row sets the level-0 supply
				// date to null.
				List<Object[]> ret = new ArrayList<>(8);
				Date maxSupplyDate = null;
				while (rows.hasNext()) {
					Object[] arr = new Object[rowMeta.getFieldCount()];
					Row row = rows.next();
					Field[] fields = rowMeta.getFields();
					for (int i = 0; i < fields.length; i++) {
						Field field = fields[i];
						arr[i] = row.get(field.getName());
					}
					if (!"0".equals(row.getString("e_level"))) {
						if (row.getDate("e_supplydate") != null
								&& (maxSupplyDate == null || maxSupplyDate.before(row.getDate("e_supplydate")))) {
							maxSupplyDate = row.getDate("e_supplydate");
						}
					}
					ret.add(arr);
				}

				// A second pass is needed because the maximum is known only after the whole group
				// has been read.
				for (Object[] arr : ret) {
					if ("0".equals(arr[rowMeta.getFieldIndex("e_level")])) {
						arr[rowMeta.getFieldIndex("e_supplydate")] = maxSupplyDate;
					}
				}
				return ret.iterator();
			}

		});

		Set<Long> materialIdSet = new HashSet<>(16);
		// A copy is iterated so that ds itself stays available for the join below. The ids limit
		// the bd_material query to materials present in the report.
		ds.copy().forEach(row -> materialIdSet.add(row.getLong("e_material")));

		DataSet materialInfoDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material"
						, "id,baseunit e_unit"
						, new QFilter[]{new QFilter("id", "in", materialIdSet)}
						, null);

		// A left join keeps rows with no material match; their e_unit is null. The joined id
		// column is carried along too.
		DataSet joinDS = ds.leftJoin(materialInfoDs)
				.on("e_material", "id")
				.select(ds.getRowMeta().getFieldNames(), materialInfoDs.getRowMeta().getFieldNames())
				.finish();

		// Only "A" selects summary grouping. Any other value, including null, gives the layered
		// form.
		String groupType = filter.getString("groyptype");
		if ("A".equals(groupType)) {
			joinDS = group4Summary(joinDS);
		} else {
			joinDS = group4Layered(joinDS);
		}
		// Matches on both bill id and entry id. Report rows whose bill row had no level-0 source
		// row get null top-level fields.
		joinDS = joinDS.leftJoin(topDS)
				.on("e_billid", "e_billid1")
				.on("e_billentryid", "e_billentryid1")
				.select(joinDS.getRowMeta().getFieldNames(), topDS.getRowMeta().getFieldNames())
				.finish();
		// 选择仅显示缺料物料，过滤出e_shortageqty<0
		boolean onlyshowLackmaterial = filter.getBoolean("onlyshow_lackmaterial");
		if (onlyshowLackmaterial) {
			String lackCondition = "e_shortageqty<0";
			joinDS = joinDS.filter(lackCondition);
		}
		// 排序
		joinDS = "A".equals(groupType) ? joinDS.orderBy(new String[] { "e_billid", "e_billentryid" })
				: joinDS.orderBy(new String[] { "e_billid", "e_billentryid", "e_level" });
		
		// Header filters run last, so they can refer to joined columns such as e_topmaterial and
		// e_unit.
		return this.headFilter(joinDS);
	}

	/**
	 * Turns the grid header filters into one AND-joined filter expression. Material filters become
	 * id lists, and date filters are applied at once through timeAndDateFilter. If any filter
	 * yields an empty condition, including a filter on a property not handled here, every other
	 * filter is skipped and the fallback filter below is used.
	 */
	public DataSet headFilter(DataSet data) {

		ReportQueryParam qParam = this.getQueryParam();
		List<QFilter> qfs = qParam.getFilter().getHeadFilters();
		String filtersSql = "";
		boolean matchNothing = false;
		ArrayList<Long> topMaterialIds = new ArrayList<>();
		ArrayList<Long> materialIds = new ArrayList<>();
		DataSet copydata = data.copy();
		for (Row row : copydata) {
			Long topMaterialId = row.getLong("e_topmaterial");
			topMaterialIds.add(topMaterialId);
			Long materialId = row.getLong("e_material");
			materialIds.add(materialId);
		}
		// These id filters restrict the material lookups to materials that actually appear in the
		// report rows.
		QFilter topMaterialIdFilter = new QFilter("id", "in", topMaterialIds);
		QFilter materialIdFilter = new QFilter("id", "in", materialIds);
		if (!qfs.isEmpty()) {
			for (QFilter qf : qfs) {
				String sql = "";
				String filedName = qf.getProperty();
				if ("e_materialattr".equals(filedName)) {
					sql = qf.toString();
				} else if ("e_topmaterial".equals(filedName)) {
					sql = this.getMaterialSql(qf, "bd_material", "e_topmaterial", topMaterialIdFilter);
				} else if ("e_material".equals(filedName)) {
					sql = this.getMaterialSql(qf, "bd_material", "e_material", materialIdFilter);
				} else if ("e_requiredate".equals(filedName)) {
					data = this.timeAndDateFilter(data, qf);
					continue;
				} else if ("e_supplydate".equals(filedName)) {
					data = this.timeAndDateFilter(data, qf);
					continue;
				} else if ("e_shortageqty".equals(filedName)) {
					String cp = qf.getCP();
					Object value = qf.getValue();
					String property = qf.getProperty();
					// The value is rebuilt as a BigDecimal so the comparison is numeric. Text that
					// is not numeric makes new BigDecimal throw NumberFormatException.
					String str = value.toString();
					BigDecimal shortageQty = new BigDecimal(str);
					QFilter newqf = new QFilter(property, cp, shortageQty);
					sql = newqf.toString();
				}
				// An empty condition means the material lookup found nothing, or the property was
				// not handled, so processing stops here.
				if ("".equals(sql)) {
					matchNothing = true;
					break;
				}
				if (!"".equals(filtersSql)) {
					filtersSql = filtersSql + " AND " + sql;
				} else {
					filtersSql = sql;
				}
			}
		}
		if (matchNothing) {
			data = data.filter("e_topmaterial = 0 ");
		} else if (!"".equals(filtersSql)) {
			data = data.filter(filtersSql);
		}
		// The sort info is passed as a single order expression.
		if (qParam.getSortInfo() != null) {
			data = data.orderBy(new String[] { qParam.getSortInfo() });
		}
		return data;
	}

	/**
	 * The column is turned into a string for filtering and back to Timestamp afterwards. With "="
	 * it matches by substring; a single bound compares with its date; otherwise the start and end
	 * values are taken from the filter text around ">=", "AND" and "<".
	 */
	private DataSet timeAndDateFilter(DataSet data, QFilter qf) {
		String cp = qf.getCP();
		Object value = qf.getValue();
		String property = qf.getProperty();
		String str = value.toString();
		// The column is turned into text so the substring "like" below can match. It is restored
		// to Timestamp at the end so later steps see the original type.
		data = FilterDUtils.changFiledDataType(data, property, String.class);
		if (cp.equals("=")) {
			QFilter newfilter = new QFilter(property, "like", "%" + str + "%");

			data = data.filter(newfilter.toString());
		} else if (qf.getNests(true).isEmpty()) {
			// The filter text is split on the operator and the part after it is parsed as a date.
			// For example, "e_requiredate >= X" yields X.
			data = data.filter(new QFilter(property, cp, FilterDUtils.getDate(qf.toString().split(cp)[1])).toString());
		} else {
			// For a range, the start is the text between ">=" and "AND", and the end is the text
			// after the first "<".
			String start = qf.toString().split(">=")[1].split("AND")[0];
			String end = qf.toString().split("<")[1];

			Date startTime = FilterDUtils.getDate(start);
			Date endTime = FilterDUtils.getDate(end);
			QFilter newfilter = new QFilter(property, ">=", startTime).and(new QFilter(property, "<", endTime));
			data = data.filter(newfilter.toString());
		}
		data = FilterDUtils.changFiledDataType(data, property, Timestamp.class);
		return data;
	}

	/**
	 * Translates a header filter on a material into "fieldKey in (ids)". It queries entityName on
	 * its number field, limited to ids in idfilter. For example, matches 11 and 12 give
	 * "e_material in (11,12)". Null checks pass through as fieldKey plus the operator. When
	 * nothing matches, an empty string is returned, which headFilter treats as matching no rows.
	 */
	public String getMaterialSql(QFilter qf, String entityName, String fieldKey, QFilter idfilter) {
		// 例如 e_material in (1234,5678,.....)
		StringBuilder idSql = new StringBuilder();
		if (qf.getCP().contains("null")) {
			idSql.append(fieldKey + " " + qf.getCP());
		} else {
			// This modifies the caller's filter: the top-level property and each nested filter's
			// property are switched to number, and the nests are re-added with "and".
			qf.__setProperty("number");
			List<QFilter.QFilterNest> qfsNests = qf.getNests(true);
			if (qfsNests != null) {
				qf.clearNests();
				for (QFilter.QFilterNest qFilterNest : qfsNests) {
					QFilter filter = qFilterNest.getFilter();
					filter.__setProperty("number");
					qf.addFirstNest(filter, "and");
				}
			}
			DynamicObjectCollection doc = QueryServiceHelper.query(entityName, "id", qf.and(idfilter).toArray());
			Iterator<DynamicObject> iterator = doc.iterator();
			List<String> idList = new ArrayList<String>();
			while (iterator.hasNext()) {
				DynamicObject dynamicobject = iterator.next();
				idList.add(dynamicobject.getString("id"));
			}
			if (!idList.isEmpty()) {
				idSql.append(fieldKey).append(" in (");
				if (idList.size() == 1) {
					idSql.append(idList.get(0));
				} else {
					for (String id : idList) {
						idSql.append(id).append(',');
					}
					// Removes the trailing comma left by the loop.
					idSql.setLength(idSql.length() - 1);
				}
				idSql.append(')');
			}
		}
		return idSql.toString();
	}

	/**
	 * 分层求和
	 */
	private DataSet group4Layered(DataSet ds) {
		// e_level is among the keys, so each level of a material on a bill row stays a separate
		// row. Quantities are summed, and dates and descriptive fields take the max.
		return ds.groupBy(new String[] { "e_lognumber",
				"e_requireorg",
				"e_billtype",
				"e_billno",
				"e_billrow",
				"e_billid",
				"e_billentryid",
				"e_material",
				"e_materialattr",
				"e_level" })
				.max("e_unit").max("e_configuredcode")
				.max("e_tracknumber")
				.max("e_auxpty")
				.sum("e_requireqty")
				.max("e_requiredate")
				.sum("e_supplyqty")
				.sum("e_invqty")
				.sum("e_wayqty")
				.sum("e_planqty")
				.max("e_supplydate")
				.sum("e_shortageqty")
				.max("e_origindemanddate").finish();
	}

	/**
	 * 汇总求和
	 */
	private DataSet group4Summary(DataSet ds) {
		// Without e_level, all levels of the same material on a bill row merge into one row and
		// the output has no e_level column.
		return ds.groupBy(new String[] { "e_lognumber",
				"e_requireorg",
				"e_billtype",
				"e_billno",
				"e_billrow",
				"e_billid",
				"e_billentryid",
				"e_material",
				"e_materialattr" })
				.max("e_unit").max("e_configuredcode")
				.max("e_tracknumber")
				.max("e_auxpty")
				.sum("e_requireqty")
				.max("e_requiredate")
				.sum("e_supplyqty")
				.sum("e_invqty")
				.sum("e_wayqty")
				.sum("e_planqty")
				.max("e_supplydate")
				.sum("e_shortageqty")
				.max("e_origindemanddate").finish();
	}

	/**
	 * filter_log must be set, because its number is read without a null check. Bill type and bill
	 * number are skipped when empty, and the other fields are skipped when null.
	 */
	private QFilter[] getQFilter(FilterInfo filter) {
		List<QFilter> qfList = new ArrayList<QFilter>();
		DynamicObject runlog = filter.getDynamicObject("filter_log");
		qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
		if (filter.getValue("filter_requireorg") != null)
			qfList.add(new QFilter("entryentity.requireorg", "=",
					filter.getDynamicObject("filter_requireorg").getPkValue()));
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
			qfList.add(new QFilter("entryentity.material", "=",
					filter.getDynamicObject("filter_material").getPkValue()));
		}
		return qfList.toArray(new QFilter[0]);
	}

	/**
	 * Reads the supplier-side fields under the same aliases as getShortageSQL so the union lines
	 * up. e_planqty starts as supplyqty and query recomputes it.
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
		sql.append("entryentity.ishandle ishandle,entryentity.editreason editreason,");
		// Shortage is supply minus demand, so a negative value means a shortfall, as in the
		// shortage rows; the "only lacking" filter keeps e_shortageqty < 0.
		sql.append("entryentity.supplyqty - entryentity.demandqty e_shortageqty,entryentity.supplyqty e_planqty,");
		sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber");
		return sql.toString();
	}

	/**
	 * Shortage rows derive supply from the source demand: srcdemandqty 100 and adjustqty 30 give
	 * e_supplyqty 70 and e_shortageqty -30.
	 */
	private String getShortageSQL() {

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
		sql.append("entryentity.ishandle ishandle,entryentity.editreason editreason,");
		sql.append("0 - entryentity.adjustqty e_shortageqty,entryentity.supplyqty e_planqty,");
		sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber");
		return sql.toString();
	}

	/**
	 * Only summary mode changes the list. Each inspected column is cast to ReportColumn, and the
	 * loop removes the first one whose key is contained in "e_level", then stops.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columnlist) throws Throwable {
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo fil = queryParam.getFilter();
		String type = fil.getString("groyptype");
		if (!"A".equals(type)) {
			return columnlist;
		}
		for (Iterator<AbstractReportColumn> iterator = columnlist.iterator(); iterator.hasNext();) {
			ReportColumn column = (ReportColumn) iterator.next();
			if ("e_level".contains(column.getFieldKey())) {
				iterator.remove();
				break;
			}
		}
		return columnlist;
	}
}
