/*
 * Runs the report query for the production line schedule result entity mrp_pls_result and returns
 * the rows as a DataSet. It reads the user's FilterInfo and starts from one condition on the
 * operation number, which is always applied. It then ANDs in each optional condition only when its
 * filter value is set. It selects a fixed list of aliased columns and sorts the rows. A start and
 * an end timestamp are logged around the work.
 */
package kd.mmc.mrp.report.productlineschedule;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PLSResultRptQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * The class name serves as the algorithm key passed to queryDataSet.
	 */
	private String algoKey = this.getClass().getName();
	
	private static final Log logger = LogFactory.getLog(PLSResultRptQueryPlugin.class);

	@Override
	public DataSet query(ReportQueryParam queryParam, Object pageCursor) throws Throwable {
		logger.info(" \u6267\u884c\u4ea7\u7ebf\u7a0b\u4ea7\u7ed3\u679c\u8868\u67e5\u8be2\u5f00\u59cb:" + System.currentTimeMillis());
		FilterInfo filterInfo = queryParam.getFilter();
		// 构造querySet select
		StringBuilder selectStr = new StringBuilder("id,pls_scheme plsschemeid,pls_operationno plslogno,");
		selectStr.append("source_order_billno sourceorderbillno,");
		selectStr.append("source_order_type sourceordertype,");
		selectStr.append("materiel_code materielcode,");
		selectStr.append("unit,");
		selectStr.append("plantags,");
		selectStr.append("production_version productionversion,");
		selectStr.append(" workcentre,");
		selectStr.append("workshop,");
		selectStr.append("pls_date plsdate,");
		selectStr.append("workshift,");
		selectStr.append("workstarttime,");
		selectStr.append(" workendtime,workcentre.number,");
		selectStr.append("work_pls_qty workplsqty,");
		selectStr.append("order_initial_qty orderinitialqty,");
		selectStr.append("order_remaining_qty orderremainingqty,");
		selectStr.append("production_order productionorder,");
		selectStr.append("production_org productionorg,");
		selectStr.append("status,");
		selectStr.append("creater,");
		selectStr.append("createtime createdate,");
		selectStr.append("modifier,");
		selectStr.append("modifydate");

		// 构建过滤条件
		QFilter filter = new QFilter("pls_operationno", "=", filterInfo.getString("plsoperationno"));
		DynamicObject sourcebilltype = filterInfo.getDynamicObject("sourcebilltype");
		if (sourcebilltype != null) {
			filter.and(new QFilter("source_order_type", "=", sourcebilltype.getPkValue()));
		}
		String sourcebillno = filterInfo.getString("sourcebillno");
		if (StringUtils.isNotBlank(sourcebillno)) {
			filter.and(QFilter.like("source_order_billno", sourcebillno));
		}
		// For material, org and work centre, a value of 0 means nothing was chosen, and the
		// condition is skipped.
		long materiel = filterInfo.getLong("materiel");
		if (materiel != 0) {
			filter.and(new QFilter("materiel_code", "=", materiel));
		}
		long orgid = filterInfo.getLong("org");
		if (orgid != 0) {
			filter.and(new QFilter("production_org", "=", orgid));
		}
		long workcenter = filterInfo.getLong("workcenter");
		if (workcenter != 0) {
			filter.and(new QFilter("workcentre", "=", workcenter));
		}
		Date plandate = filterInfo.getDate("plandate");
		if (plandate != null) {
			filter.and(new QFilter("pls_date", "=", plandate));
		}
		// For the start and end times, -1 means no time was chosen. Any other value must equal the
		// stored integer exactly.
		int starttime = filterInfo.getInt("starttime");
		if (starttime != -1) {
			filter.and(new QFilter("workstarttime", "=", starttime));
		}
		int endtime = filterInfo.getInt("endtime");
		if (endtime != -1) {
			filter.and(new QFilter("workendtime", "=", endtime));
		}
		// 执行查询
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_pls_result", selectStr.toString(),
				new QFilter[] { filter }, "pls_date asc,workcentre.number asc,workstarttime asc,production_order asc");
		logger.info("\u6267\u884c\u4ea7\u7ebf\u6392\u7a0b\u7ed3\u679c\u8868\u67e5\u8be2\u7ed3\u675f:" + System.currentTimeMillis());
		return dataSet;
	}

}
