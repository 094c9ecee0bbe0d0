/*
 * Helpers for the tracking report that turn the report's query filters into entity paths, SQL text
 * or dataset filter expressions, and then filter and sort a report DataSet. sortAndFilter is the
 * main path: it maps the bill entity to a column prefix and keeps only head filters on columns
 * with that prefix. It converts each one by the column's data type, ANDs them into one QFilter,
 * cleans up the rendered string, filters the DataSet and then sorts it. setProperty,
 * setWhereFilter and dealHeadFilter change the QFilter they are given in place.
 */
package kd.mmc.mrp.report.cpstrack;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.common.util.DateUtils;

/**
 * 齐套跟踪报表工具类
 */
public class CpsTrackRptUtil {

	private static final Log logger = LogFactory.getLog(CpsTrackRptUtil.class);
	 //生产订单
	private static final String BILL_POM_MFTORDER = "pom_mftorder";
	 //销售订单
    private static final String BILL_SM_SALORDER = "sm_salorder";
    //委外订单
    private static final String BILL_OM_MFTORDER = "om_mftorder";
    //请购单
    private static final String BILL_PM_PURAPPLYBILL = "pm_purapplybill";
    //生产领料单
    private static final String BILL_POM_MFTSTOCK = "pom_mftstock";
    //委外领料单
    private static final String BILL_OM_MFTSTOCK = "om_mftstock";
	/**
	 * Builds the dotted path from the outermost entry down to the property. Names are pushed child
	 * first and then popped, so a property qty in entry sub, itself in entry entry, gives
	 * entry.sub.qty. The walk stops at the first parent that is not an EntryType, so that parent's
	 * name is left out. A null property gives an empty string.
	 */
	public static String getAbsolutePropertyName(IDataEntityProperty property) {
		// 因为父子实体的原因，需要逐级向上，拿出一个完整字符串
		StringBuilder fieldName = new StringBuilder();
		Stack<String> stack = new Stack<>();
		if(property != null) {
			stack.push(property.getName());
			if(property.getParent() != null && property.getParent() instanceof EntryType){
				EntryType parent = (EntryType)property.getParent();
				stack.push(parent.getName());
				while(parent.getParent() != null && parent.getParent() instanceof  EntryType) {
					parent = (EntryType)parent.getParent();
					stack.push(parent.getName());
				}
			}
		}
		while(!stack.isEmpty()) {
			fieldName.append(stack.pop()).append('.');
		}
		// Drops the trailing dot left by the append loop.
		if(fieldName.length() > 0) {
			return fieldName.substring(0, fieldName.length() - 1);
		}
		return fieldName.toString();
	}
	/**
	 * Rewrites the filter's property into a full entity path. With prefix pom, pommaterial.number
	 * is reduced to material.number. The first segment material then resolves to its full path,
	 * and .masterid.number is appended. A name that matches no field and is not two segments long
	 * keeps only the prefix removal.
	 */
	public static void setProperty(QFilter qFilter, MainEntityType dataEntityType, String prefix) {
		String property = qFilter.getProperty();
		if (property.startsWith(prefix)) {
			property = property.replace(prefix, "");
			qFilter.__setProperty(property);
		}
		IDataEntityProperty findProperty = dataEntityType.findProperty(property);

		String[] propertys = property.split("\\.");
		if (findProperty == null && propertys.length != 2) {
			return;
		}
		findProperty = dataEntityType.findProperty(propertys[0]);
		if (findProperty == null) {
			return;
		}
		String absolutePropertyName = CpsTrackRptUtil.getAbsolutePropertyName(findProperty);

		if (propertys.length == 2) {
			if ("material".equals(findProperty.getName())) {
				absolutePropertyName += ".masterid";
			}
			absolutePropertyName += '.' + propertys[1];
		}
		qFilter.__setProperty(absolutePropertyName);
	}
	/**
	 * Handles only filters whose property, and its first segment, are not fields of the entity.
	 * Such a condition is rendered as SQL text on the original prefixed property and added to
	 * whereFilters once, with no duplicates.
	 */
	public static void setWhereFilter(QFilter qFilter, String prefix, List<String> whereFilters,
			MainEntityType dataEntityType) {
		String property = qFilter.getProperty();
		String propertyStr = property;
		Object value = qFilter.getValue();
		String cp = qFilter.getCP();
		if (property.startsWith(prefix)) {

			property = property.replace(prefix, "");
		}
		IDataEntityProperty findProperty = dataEntityType.findProperty(property);
		String[] propertys = property.split("\\.");
		if (findProperty != null) {
			return;
		}
		findProperty = dataEntityType.findProperty(propertys[0]);
		if (findProperty != null) {
			return;
		}
		// An empty value becomes a quoted empty string.
		if (value instanceof QEmptyValue) {
			value = "";
		}
		if (value instanceof String) {

			value = toSqlString((String) value);
		} else if (value instanceof ArrayList) {
			// A list becomes (a,b,...). Strings are quoted and Longs are written raw, while
			// elements of other types add only their separating comma.
			List<Object> values = (ArrayList) value;

			StringBuilder valStr = new StringBuilder();
			valStr.append("(");
			for (int i = 0; i < values.size(); i++) {
				if (i != 0) {
					valStr.append(",");
				}
				Object val = values.get(i);
				if (val instanceof String) {
					valStr.append(toSqlString((String) val));
				} else if (val instanceof Long) {
					valStr.append(val);
				}
			}
			valStr.append(")");
			value = valStr.toString();

		} else if (value instanceof Date) {
			StringBuilder str = new StringBuilder();
			CpsTrackRptUtil.getStringDate(qFilter, null, str);
			value = str.toString();
		}
		// QFilter支持类型不同
		if ("ftlike".equals(cp)) {
			cp = "like";
		}
		// The filter itself becomes 1 = 1, so it no longer narrows the query it belongs to; the
		// condition survives only in whereFilters.
		qFilter.__setProperty("1");
		qFilter.__setCP("=");
		qFilter.__setValue(1);
		// 先把所有的值取出来，最后拼接成一个字符串;用作sql
		StringBuilder filterStr = new StringBuilder();
		// Example: smbillno, =, A'1 gives smbillno = 'A''1'.
		filterStr.append(propertyStr).append(' ').append(cp).append(' ').append(value);
		if (!whereFilters.contains(filterStr.toString())) {
			whereFilters.add(filterStr.toString());
		}
	}
	/**
	 * Doubles embedded single quotes, so O'Neil becomes 'O''Neil'.
	 */
	private static String toSqlString(String val) {
		return "'" + val.replace("'", "''") + "'";
	}
	/**
	 * A Date value is formatted directly, and a String is first parsed as yyyy-MM-dd. Any other
	 * value leaves the date text empty. The operator is written first only when it is not blank.
	 */
	private static void getStringDate(QFilter qf, String op, StringBuilder str) {
		Object value = qf.getValue();
		String date = "";
		if (value instanceof Date) {
			date = DateUtils.formatDateTime((Date) value);
		} else if (value instanceof String) {
			Date da = CpsTrackRptUtil.getDate((String) value);
			date = DateUtils.formatDateTime(da);
		}
		if (StringUtils.isNotBlank(op)) {
			str.append(" ").append(op).append(" ");
		}
		str.append("to_date('").append(date).append("','yyyy/MM/dd HH:mm:ss')");
	}
	/**
	 * Moves the time to midnight of the same day in the default time zone, so 14:35:20.500 becomes
	 * 00:00:00.000. Null is returned as is.
	 */
	public static Date getCompDate(Date date) {
		if (date == null) {
			return date;
		}
		Calendar fromDate = Calendar.getInstance();
		fromDate.setTime(date);
		fromDate.clear(Calendar.MINUTE);
		fromDate.clear(Calendar.SECOND);
		fromDate.clear(Calendar.MILLISECOND);
		fromDate.set(Calendar.HOUR_OF_DAY, 0);

		return fromDate.getTime();

	}
	public static DataSet sortAndFilter(ReportQueryParam queryParam, DataSet dataSet, String entityNumber,
			String billEntity) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String prefix = getPrefix(billEntity);
		// With no head filters the DataSet is not filtered, but it may still be sorted.
		if (queryParam.getFilter().getHeadFilters() != null && !queryParam.getFilter().getHeadFilters().isEmpty()) {
			// A 1 = 1 seed lets every accepted filter be joined with and.
			QFilter qfilter = new QFilter("1", "=", 1);
			for (QFilter qf : queryParam.getFilter().getHeadFilters()) {
				String property = qf.getProperty();
				// Filters on other tabs' columns are skipped, because their prefix differs.
				if (!property.startsWith(prefix)) {
					continue;
				}
				// The column type in the DataSet picks the conversion, so the filter property must
				// name an existing column.
				DataType dataType = dataSet.getRowMeta().getField(property).getDataType();
				IDataEntityProperty findProperty = dataEntityType.findProperty(qf.getProperty());
				// The date filter and each of its nested filters are rebuilt as to_date conditions
				// on qfilter. Nested ones keep their own operator.
				if (dataType.getName().equals("Timestamp") || dataType.getName().equals("Date")) {
					CpsTrackRptUtil.dealDate(qf, null, qfilter);
					List<QFilter.QFilterNest> list = qf.getNests(true);
					for (QFilter.QFilterNest qFilterNest : list) {
						QFilter qFilter = qFilterNest.getFilter();
						CpsTrackRptUtil.dealDate(qFilter, qFilterNest.getOp(), qfilter);
					}
				} else {
					// The value text is parsed as a number. If parsing fails, the error is logged
					// and this filter is not added at all.
					if (dataType.getName().equals("BigDecimal")) {
						String val = qf.getValue().toString();
						try {
							BigDecimal bigDecimal = new BigDecimal(val);
							qf.__setValue(bigDecimal);
							qfilter.and(qf);
						} catch (Exception e) {
							logger.error("齐套跟踪转换数值查询异常：转换值为" + val, e);
						}
					} else if (dataType.getName().equals("Integer")) {
						String val = qf.getValue().toString();
						try {
							Integer integer = Integer.valueOf(val);
							qf.__setValue(integer);
							qfilter.and(qf);
						} catch (Exception e) {
							logger.error("齐套跟踪转换数字查询异常：转换值为" + val, e);
						}
					} else {
						// Nested filters reuse the main filter's property lookup for the basedata
						// display field.
						CpsTrackRptUtil.dealHeadFilter(qf, findProperty);
						List<QFilter.QFilterNest> list = qf.getNests(true);
						for (QFilter.QFilterNest qFilterNest : list) {
							QFilter qFilter = qFilterNest.getFilter();
							CpsTrackRptUtil.dealHeadFilter(qFilter, findProperty);
						}
						qfilter.and(qf);
					}
				}
			}
			// Rendering quotes the to_date text like a string and doubles its quotes. The
			// replacements undo this, so 'to_date(''d'',''f'')' becomes to_date('d','f'), and null
			// '' becomes null.
			String ft = qfilter.toString();
			if (ft.indexOf("null ''") != -1) {
				// 过滤字符串中会出现null ''
				ft = ft.replace("null ''", "null");
			}
			if (ft.indexOf("'to_date(''") != -1) {
				ft = ft.replace("'to_date(''", "to_date('");

			}
			if (ft.indexOf("'')'") != -1) {
				ft = ft.replace("'')'", "')");

			}
			if (ft.indexOf("'',''") != -1) {
				ft = ft.replace("'',''", "','");

			}
			dataSet = dataSet.filter(ft);
		}
		// Sorting is applied only when the sort column carries the prefix; otherwise the filtered
		// DataSet is returned unsorted.
		if (queryParam.getSortInfo() != null) {
			if (!queryParam.getSortInfo().startsWith(prefix)) {
				return dataSet;
			}
			dataSet = dataSet.orderBy(new String[] { queryParam.getSortInfo() });
		}
		return dataSet;
	}
	/**
	 * Adds a to_date condition for the filter's value to qfilter and leaves qf unchanged. With an
	 * operator it goes in as a nest, and without one it is joined with and.
	 */
	private static void dealDate(QFilter qf, String op, QFilter qfilter) {
		Object value = qf.getValue();
		String date = "";
		if (value instanceof Date) {
			date = DateUtils.formatDateTime((Date) value);
		} else if (value instanceof String) {
			Date da = CpsTrackRptUtil.getDate((String) value);
			date = DateUtils.formatDateTime(da);
		}
		// 将日期转化成to_date表达式，格式为yyyy/MM/dd HH:mm:ss
		StringBuilder str = new StringBuilder();
		str.append("to_date('").append(date).append("','yyyy/MM/dd HH:mm:ss')");
		if (StringUtils.isNotBlank(op)) {
			qfilter.addFirstNest(new QFilter(qf.getProperty(), qf.getCP(), str.toString()), op);
		} else {
			qfilter.and(qf.getProperty(), qf.getCP(), str.toString());
		}
	}
	/**
	 * Removes every single quote, trimming only in that case, and parses the rest as yyyy-MM-dd. A
	 * parse failure is raised as a KDBizException with a localized message.
	 */
	public static Date getDate(String date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			if (date.contains("'")) {
				date = date.replaceAll("'", "").trim();
			}
			return simpleDateFormat.parse(date);
		} catch (ParseException e) {
			throw new KDBizException(e,
					new ErrorCode("", ResManager.loadKDString("日期格式转化异常。", "CpsTrackRptUtil_0", "mmc-mrp-report")));
		}
	}
	/**
	 * Properties that are not basedata keep their name.
	 */
	private static void dealHeadFilter(QFilter qf, IDataEntityProperty findProperty) {
		// 基础资料查询，查名称
		if (findProperty instanceof BasedataProp) {
			String displayProp = ((BasedataProp) findProperty).getDisplayProp();
			// 将属性替换为 基础资料.显示字段
			qf.__setProperty(findProperty.getName() + '.' + displayProp);
		}
	}
	/**
	 * 根据选定tab返回报表列表控件key
	 * @param curSelTabKey 当前tab 视图页面key
	 * @return String
	 */
	public static String getReportListAp(String curSelTabKey) {
		// A tab key that is not recognised returns an empty string.
		String reportListAp = "";
		if ("smtabpageap".equals(curSelTabKey)) {
			reportListAp = "reportlistap";
		} else if ("pomtabpageap".equals(curSelTabKey)) {
			reportListAp = "pomreportlistap";

		} else if ("omtabpageap".equals(curSelTabKey)) {
			reportListAp = "omreportlistap";

		}
		return reportListAp;
	}
	/**
	 * 根据选中实体返回不同前缀
	 * @param billEntity 实体编码
	 * @return String 前缀名
	 */
	private static String getPrefix(String billEntity) {
		// Both picking bills share the prefix stock. An unknown bill gives an empty prefix, which
		// every property and sort key starts with, so nothing is skipped.
		String prefix ="";
		if (BILL_SM_SALORDER.equals(billEntity)) {
			prefix = "sm";
		} else if (BILL_POM_MFTORDER.equals(billEntity)) {
			prefix = "pom";
		} else if (BILL_OM_MFTORDER.equals(billEntity)) {
			prefix = "om";
		} else if (BILL_PM_PURAPPLYBILL.equals(billEntity)) {
			prefix = "pm";
		} else if (BILL_POM_MFTSTOCK.equals(billEntity) || BILL_OM_MFTSTOCK.equals(billEntity)) {
			prefix = "stock";
		}
		return prefix;
	}
}
