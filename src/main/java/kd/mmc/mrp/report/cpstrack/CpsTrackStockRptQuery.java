/*
 * Builds the data set for the stock section of a tracking report: for each entity number and its
 * order entry ids passed in the custom parameters, query selects stock-entry columns through
 * getAllData and unions the per-entity results, then dealData copies every row into the fixed
 * output schema built by getReturnData, adding the unissued quantity and placeholder columns.
 * Front-end filters are cut down to properties starting with "stock_", then copied and rewritten
 * for each entity before they reach the database query. Where strings gathered in the wheres list
 * run afterwards on the processed data, and the result goes through CpsTrackRptUtil.sortAndFilter.
 */
package kd.mmc.mrp.report.cpstrack;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CpsTrackStockRptQuery extends AbstractReportListDataPlugin {

	/**
	 * Passed to CpsTrackRptUtil.sortAndFilter together with "mrp_cps_tracks" when the final data
	 * set is returned.
	 */
	private static final String BILL_OM_MFTSTOCK = "om_mftstock";
	/**
	 * Custom-parameter key whose value is a map from entity number to the list of order entry ids
	 * to report on.
	 */
	private static final String POMENTRYID = "pomentryid";
	private static final String OMENTRYID = "omentryid";
	/**
	 * Prefix that marks a filter property as belonging to this report; it is also handed to
	 * CpsTrackRptUtil when filters are rewritten.
	 */
	private static final String BILL_STOCK_ = "stock_";
	
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		final Map<String, Object> customParam = param.getCustomParam();
		final List<QFilter> qfFilters = new ArrayList<>(customParam.size());	//查询所用的过滤条件
		QFilter orderEntryFilter = null;		//订单分录过滤条件
		// Stays an empty map when neither key is present, so the entity loop below runs zero
		// times.
		Map<String,List<Long>> map=new HashMap<>(2);
		// The POMENTRYID map wins when both keys are present; the OMENTRYID map is used only when
		// POMENTRYID is absent. With neither, the map stays empty, no query runs and the report
		// is empty.
		if (customParam.get(POMENTRYID) != null) {
			map = (Map) customParam.get(POMENTRYID);
		}else if (customParam.get(OMENTRYID) != null) {
			map =(Map) customParam.get(OMENTRYID);		
		}
		//获取其他过滤条件
		final FilterInfo filter = param.getFilter();
		// This is the filter's own list, not a copy, so the iterator.remove below deletes
		// non-stock filters from it for good; after the first entity pass it holds only "stock_"
		// filters.
		final List<QFilter> qFilters = filter.getQFilters();
		// Passed to getAllData as extra where expressions; nothing in this method adds to it.
		final List<String> exprs = new ArrayList<>(qFilters.size());			//过滤条件（select 子句后）
		final List<String> wheres = new ArrayList<>(qFilters.size());			//过滤条件（where子句后）

		DataSet allData = null;
		//遍历查询条件，排除非本查询报表字段数据
		for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
			String entityNumber = entry.getKey();
			List<Long> ids = entry.getValue();
			// Restricts each entity's query to the order entry ids listed for it, e.g. key "x"
			// with [101, 102] gives orderentryid in (101, 102).
			orderEntryFilter = new QFilter("orderentryid", "in", ids);
			// Metadata of the current entity, used when filter properties are mapped onto its
			// fields.
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			// Filters whose property lacks the "stock_" prefix are removed from the shared list;
			// each entity gets its own copies of the untouched "stock_" filters in qfFilters, which
			// is rebuilt per entity because getAllData appends that entity's orderentryid filter.
			qfFilters.clear();
			for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext();) {
				QFilter qFilter = iterator.next();
				final String property = qFilter.getProperty();
				//去掉非本报表字段的过滤条件
				if (!property.startsWith(BILL_STOCK_)) {
					iterator.remove();
					continue;
				}
				// Rewrites are made on a copy because the same original filter is reused for the
				// next entity, whose metadata may map the property differently.
				qFilter = qFilter.copy();
				//设置关联实体的过滤字段正确信息
				analysisDealQFilter(qFilter, dataEntityType, wheres);
				CpsTrackRptUtil.setProperty(qFilter, dataEntityType,BILL_STOCK_);
				//处理嵌套的过滤条件
				List<QFilter.QFilterNest> list = qFilter.getNests(true);
				for (QFilter.QFilterNest qFilterNest : list) {
					QFilter qf = qFilterNest.getFilter();
					analysisDealQFilter(qf, dataEntityType, wheres);
					CpsTrackRptUtil.setProperty(qf, dataEntityType,BILL_STOCK_);
				}
				qfFilters.add(qFilter);
			}
			// The first entity's data set becomes the start; each later one is unioned onto it,
			// which works because getAllData always selects the same column list.
			if (allData==null) {
				allData = getAllData(qfFilters, exprs, orderEntryFilter,entityNumber);
			}else{
				allData = allData.union(getAllData(qfFilters, exprs, orderEntryFilter,entityNumber));
			}
		}
		
		//处理数据
		DataSet dealData = allData == null ? getReturnData(new ArrayList<>()) : dealData(allData);
		// These conditions run on the processed data set rather than in the database query, so
		// they are evaluated against the output column names.
		for (final String where : wheres) {
			dealData = dealData.where(where);
		}
		
		return CpsTrackRptUtil.sortAndFilter(param, dealData,"mrp_cps_tracks", BILL_OM_MFTSTOCK);
	}

	/**
	 * 处理前端查询条件
	 * @param qFilter
	 * @param dataEntityType
	 * @param whereFilters
	 */
	private void analysisDealQFilter(QFilter qFilter, MainEntityType dataEntityType, List<String> whereFilters) {
		// Properties here still carry the "stock_" prefix, because only filters starting with it
		// reach this method.
		final String property = qFilter.getProperty();
		switch (property) {
			// A status filter is rewritten in place into the constant comparison 1 = 1, so the
			// query is not limited by any stored status field; stock_cpstatus is always an empty
			// string in the output.
			case "stock_cpstatus":
				qFilter.__setProperty("1");
	            qFilter.__setCP("=");
	            qFilter.__setValue(1);
				break;
			default:
				// Every other property is passed on with the shared where list, so CpsTrackRptUtil
				// can add a post-query condition to it.
				CpsTrackRptUtil.setWhereFilter(qFilter, BILL_STOCK_, whereFilters, dataEntityType);
				break;
		}
	}

	/**
	 * 计算
	 * @param dataSet
	 * @return
	 */
	private DataSet dealData(DataSet dataSet) {
		// One map per source row, keyed by the output column names used in getReturnData.
		List<Map<String,Object>> list=new ArrayList<>();

		try {
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String,Object> map=new HashMap<>(28);
				// Null quantities become zero so the subtraction below can never see a null
				// operand.
				BigDecimal demandqty = row.getBigDecimal("stock_demandqty")!=null?row.getBigDecimal("stock_demandqty"):BigDecimal.ZERO;
				BigDecimal actissueqty = row.getBigDecimal("stock_actissueqty")!=null?row.getBigDecimal("stock_actissueqty"):BigDecimal.ZERO;
				// Unissued quantity is demand minus actual issue; demand 10 with actual issue 4
				// gives 6, and demand 10 with a null actual issue gives 10.
				BigDecimal unactissueqty = demandqty.subtract(actissueqty);
				BigDecimal useqty = row.getBigDecimal("stock_useqty")!=null?row.getBigDecimal("stock_useqty"):BigDecimal.ZERO;
				BigDecimal wipqty = row.getBigDecimal("stock_wipqty")!=null?row.getBigDecimal("stock_wipqty"):BigDecimal.ZERO;
				map.put("stockid", row.getLong("stockid"));
				map.put("stockentryid", row.getLong("stockentryid"));
				map.put("stock_billname", row.getString("stock_billname"));
				map.put("stock_billno", row.getString("stock_billno"));
				map.put("stock_orderno", row.getString("stock_orderno"));
				map.put("stock_materialid", row.get("stock_materialid"));
				map.put("stock_materialnumber", row.get("stock_materialnumber"));
				map.put("stock_materialnumber.number", row.get("stock_materialnumber.number"));
				map.put("stock_childauxpropertyid", row.getLong("stock_childauxpropertyid"));
				map.put("stock_materialunitid", row.getLong("stock_materialunitid"));
				map.put("stock_materialunitid.name", row.get("stock_materialunitid.name"));
				map.put("stock_demandqty", demandqty);
				map.put("stock_demanddate", row.getDate("stock_demanddate"));
				map.put("stock_actissueqty", actissueqty);
				map.put("stock_unactissueqty", unactissueqty);
				map.put("stock_useqty", useqty);
				map.put("stock_wipqty", wipqty);
				map.put("stock_batchno", row.getString("stock_batchno"));
				map.put("stock_entryconfiguredcode", row.getLong("stock_entryconfiguredcode"));
				map.put("stock_entryconfiguredcode.number", row.get("stock_entryconfiguredcode.number"));
				map.put("stock_bomreversion", row.getLong("stock_bomreversion"));
				map.put("stock_bomreversion.name", row.get("stock_bomreversion.name"));
				map.put("stock_supplymode", row.getString("stock_supplymode"));
				map.put("stock_supplierid", row.getLong("stock_supplierid"));
				map.put("stock_supplierid.name", row.get("stock_supplierid.name"));
				map.put("stock_supplyorgid", row.getLong("stock_supplyorgid"));
				map.put("stock_supplyorgid.name", row.get("stock_supplyorgid.name"));
				map.put("stock_warehouseid", row.getLong("stock_warehouseid"));
				map.put("stock_warehouseid.name", row.get("stock_warehouseid.name"));
				map.put("stock_location", row.getLong("stock_location"));
				map.put("stock_location.name", row.get("stock_location.name"));
				map.put("stock_isbackflush", row.get("stock_isbackflush"));
				map.put("stock_iskeypart", row.get("stock_iskeypart"));
				// These columns have no source field in the query, so they are filled with zero or
				// an empty string to keep the schema complete.
				map.put("stock_cpqty", BigDecimal.ZERO);
				map.put("stock_reserveqty", BigDecimal.ZERO);
				map.put("stock_invavaqty", BigDecimal.ZERO);
				map.put("stock_intranavaqty", BigDecimal.ZERO);
				map.put("stock_othdemqty", BigDecimal.ZERO);
				map.put("stock_expdemqty", BigDecimal.ZERO);
				map.put("stock_expreminvqty", BigDecimal.ZERO);
				map.put("stock_shortagemark", "");
				map.put("stock_csrep", "");
				map.put("stock_cpstatus", "");
				list.add(map);
			}
		} finally {
			// The source data set is read through once and closed even if copying a row throws.
			dataSet.close();
		}
		return getReturnData(list);
	}

	/**
	 * Declares the output columns in a fixed order; dealData's map keys must match these names
	 * exactly or the value ends up null.
	 */
	private DataSet getReturnData(List<Map<String,Object>> list) {
		//组装返回数据集
		ArrayList<Field> fields=new ArrayList<>();
			fields.add(new Field("stockid", DateType.LongType, true));
			fields.add(new Field("stockentryid", DateType.LongType, true));
			fields.add(new Field("stock_billname", DateType.StringType, true));
			fields.add(new Field("stock_billno", DateType.StringType, true));
			fields.add(new Field("stock_orderno", DateType.StringType, true));
			fields.add(new Field("stock_materialid", DateType.LongType, true));
			// Declared as a long because it holds the material master id selected in getAllData,
			// while the readable number goes in the next column.
			fields.add(new Field("stock_materialnumber", DateType.LongType, true));
			fields.add(new Field("stock_materialnumber.number", DateType.StringType, true));
			fields.add(new Field("stock_childauxpropertyid", DateType.LongType, true));
			fields.add(new Field("stock_materialunitid", DateType.LongType, true));
			fields.add(new Field("stock_materialunitid.name", DateType.StringType, true));
			fields.add(new Field("stock_demandqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_demanddate", DateType.DateType, true));
			fields.add(new Field("stock_actissueqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_unactissueqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_useqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_wipqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_batchno", DateType.StringType, true));
			fields.add(new Field("stock_entryconfiguredcode", DateType.LongType, true));
			fields.add(new Field("stock_entryconfiguredcode.number", DateType.StringType, true));
			fields.add(new Field("stock_bomreversion", DateType.LongType, true));
			fields.add(new Field("stock_bomreversion.name", DateType.StringType, true));
			fields.add(new Field("stock_supplymode", DateType.StringType, true));
			fields.add(new Field("stock_supplierid", DateType.LongType, true));
			fields.add(new Field("stock_supplierid.name", DateType.StringType, true));
			fields.add(new Field("stock_supplyorgid", DateType.LongType, true));
			fields.add(new Field("stock_supplyorgid.name", DateType.StringType, true));
			fields.add(new Field("stock_warehouseid", DateType.LongType, true));
			fields.add(new Field("stock_warehouseid.name", DateType.StringType, true));
			fields.add(new Field("stock_location", DateType.LongType, true));
			fields.add(new Field("stock_location.name", DateType.StringType, true));
			fields.add(new Field("stock_isbackflush", DateType.StringType, true));
			fields.add(new Field("stock_iskeypart", DateType.StringType, true));
			fields.add(new Field("stock_cpqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_reserveqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_invavaqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_intranavaqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_othdemqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_expdemqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_expreminvqty", DateType.BigDecimalType, true));
			fields.add(new Field("stock_shortagemark", DateType.StringType, true));
			fields.add(new Field("stock_csrep", DateType.StringType, true));
			fields.add(new Field("stock_cpstatus", DateType.StringType, true));
		
			final RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
			// The data set builder is created from an Algo instance named after this class.
			final Algo algo = Algo.create(this.getClass().getName());
			final DataSetBuilder builder = algo.createDataSetBuilder(metas);
			
			for (Map<String, Object> entry : list) {
				// Values are placed by position in the row meta, so the array order always follows
				// the field list above.
				Object[] values = new Object[fields.size()];
				final Field[] metaFields = metas.getFields();
				for (int i = 0; i < metaFields.length; i++) {
					// A name missing from the map gives null here, which is also how an empty list
					// yields a data set with only the schema.
					values[i] = entry.get(metaFields[i].getName());
				}
				builder.append(values);
			}
		return builder.build();
	}

	/**
	 * Appends qFilter to the caller's qfFilters list, so the caller has to rebuild that list
	 * before each call to avoid piling up earlier order entry filters.
	 */
	private DataSet getAllData(List<QFilter> qfFilters, List<String> exprs,QFilter qFilter, String entityNumber) {
		//查询对象字段数据
		StringBuilder sql = new StringBuilder();
		sql.append("id stockid,");
		sql.append("stockentry.id stockentryid,");
		sql.append("billno stock_billno,");
		sql.append("orderno stock_orderno,");
		// The entity number is written into the select as a string literal, so after the union
		// each row still shows which entity it came from.
		sql.append("'"+entityNumber+"'"+" stock_billname,");
		// Selected for the query but not copied by dealData, so it does not appear in the output
		// columns.
		sql.append("orderentryid stock_orderentryid,");
		sql.append("stockentry.materialid stock_materialid,");
		sql.append("stockentry.materialid.masterid stock_materialnumber,");
		sql.append("stockentry.materialid.masterid.number stock_materialnumber.number,");
		sql.append("stockentry.childauxpropertyid stock_childauxpropertyid,");
		sql.append("stockentry.materialunitid stock_materialunitid,");
		sql.append("stockentry.materialunitid.name stock_materialunitid.name,");
		sql.append("stockentry.demandqty stock_demandqty,");
		sql.append("stockentry.demanddate stock_demanddate,");
		sql.append("stockentry.actissueqty stock_actissueqty,");
		sql.append("stockentry.useqty stock_useqty,");
		sql.append("stockentry.wipqty stock_wipqty,");
		sql.append("stockentry.batchno stock_batchno,");
		sql.append("stockentry.entryconfiguredcode stock_entryconfiguredcode,");
		sql.append("stockentry.entryconfiguredcode.number stock_entryconfiguredcode.number,");
		sql.append("stockentry.bomreversion stock_bomreversion,");
		sql.append("stockentry.bomreversion.name stock_bomreversion.name,");
		sql.append("stockentry.supplymode stock_supplymode,");
		sql.append("stockentry.supplierid stock_supplierid,");
		sql.append("stockentry.supplierid.name stock_supplierid.name,");
		sql.append("stockentry.supplyorgid stock_supplyorgid,");
		sql.append("stockentry.supplyorgid.name stock_supplyorgid.name,");
		sql.append("stockentry.warehouseid stock_warehouseid,");
		sql.append("stockentry.warehouseid.name stock_warehouseid.name,");
		sql.append("stockentry.location stock_location,");
		sql.append("stockentry.location.name stock_location.name,");
		sql.append("stockentry.isbackflush stock_isbackflush,");
		sql.append("stockentry.iskeypart stock_iskeypart");
		qfFilters.add(qFilter);
		// Each per-entity result is sorted by material number before being returned to query.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber, sql.toString(), qfFilters.toArray(new QFilter[0]), null).orderBy(new String[] { "stock_materialnumber.number" });
		// Each expression narrows the queried data set in turn, after the database filters have
		// been applied.
		for (String expr : exprs) {
			dataSet = dataSet.where(expr);
		}
		return dataSet;
	}

}
