/*
 * Applies a report's header filters to a DataSet and supplies helpers that rebuild a DataSet's
 * field list. HeaderFilter matches each header QFilter to a field by name. It chains most matches
 * into one combined QFilter that is applied at the end. For date or timestamp fields it instead
 * casts the column to String, filters at once, and casts it back to Timestamp through
 * changFiledDataType. changFiledDataType, in turn, uses removeFiled, addFileds and arraysToString
 * to build the select list.
 */
package kd.mmc.mrp.report.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * @description: 报表过滤工具类，包括表头过滤及数据集字段处理的常用方法
 **/
public class FilterDUtils {

	/*表头过滤*/
	@SuppressWarnings("all")
	public static DataSet HeaderFilter(DataSet resultDataSet, FilterInfo filterInfo) {

		// When this is null or empty, the DataSet is returned unchanged.
		List<QFilter> headFilters = filterInfo.getHeadFilters();
		// 表头通用控件 值是空的类型
		List<String> cpList = Arrays.asList("is not null,is null".split(","));
		List<String> dataTypeList = Arrays.asList("BigDecimal,Timestamp,Date,Integer".split(","));
		if (headFilters != null && headFilters.size() > 0) {
			// The always-true seed lets each matched filter be chained with and().
			QFilter qFilter = new QFilter("1", "=", 1);
			for (int i = 0; i < headFilters.size(); i++) {
				QFilter filter = headFilters.get(i);
				String property = filter.getProperty();
				String cp = filter.getCP();
				Object value = filter.getValue();
				// The field list is read again for each filter, because the date branch replaces
				// resultDataSet.
				List<String> list = new ArrayList<>(Arrays.asList(resultDataSet.getRowMeta().getFieldNames()));
				for (String field : list) {
					DataType dataType = resultDataSet.getRowMeta().getField(field).getDataType();
					if (property.equals(field)) {
						// Null-check operators, or a non-null value on a numeric or date field,
						// get special handling; any other filter is appended as it stands.
						if (cpList.contains(cp) || (value != null && dataTypeList.contains(dataType.getName()))) {
							if ("is not null".equals(cp)) {
								// "is not null" also rejects empty strings, while "is null" below
								// matches either null or an empty string.
								qFilter = qFilter.and(new QFilter(property, "is not null", null)).and(new QFilter(property, "!=", ""));
							} else if (StringUtils.equals("is null", cp)) {
								QFilter orQFilter = new QFilter(property, "is null", null).or(new QFilter(property, "=", ""));
								qFilter = qFilter.and(orQFilter);
							}
							// The value goes through toString, so non-numeric text makes the
							// BigDecimal constructor throw NumberFormatException.
							if (value != null && dataType.getName().equals("BigDecimal")) {
								String val = value.toString();
								BigDecimal bigDecimal = new BigDecimal(val);
								qFilter = qFilter.and(new QFilter(property, cp, bigDecimal));
							}
							if (value != null && dataType.getName().equals("Integer")) {
								String val = value.toString();
								Integer integer = Integer.valueOf(val);
								qFilter = qFilter.and(new QFilter(property, cp, integer));
							}
							if (value != null && (dataType.getName().equals("Timestamp") || dataType.getName().equals("Date"))) {
								String val = value.toString();
								// The column is cast to String so that "like" and text comparisons
								// can run on it.
								resultDataSet = FilterDUtils.changFiledDataType(resultDataSet, property, String.class);
								if (cp.equals("=")) {
									// For "=", the value text may appear anywhere in the column's
									// string form.
									QFilter dateFilter = new QFilter(property, "like", "%" + val + "%");
									resultDataSet = resultDataSet.filter(dateFilter.toString());

								} else if (filter.getNests(true).isEmpty()) {
									// A single bound compares with its date.
									QFilter dateFilter = new QFilter(property, cp, getDate(filter.toString().split(cp)[1]));
									// Filters without nests are treated as a single bound, whose
									// date is the text after the operator in the filter's string
									// form.
									resultDataSet = resultDataSet.filter(dateFilter.toString());
								} else {
									// For a range, the start is the text between ">=" and "AND",
									// and the end is the text after "<", both taken from the
									// filter's string form.
									String startStr = filter.toString().split(">=")[1].split("AND")[0];
									String endStr = filter.toString().split("<")[1];
									Date startDate = getDate(startStr);
									Date endDate = getDate(endStr);
									QFilter dateFilter = new QFilter(property, ">=", startDate).and(new QFilter(property, "<", endDate));
									resultDataSet = resultDataSet.filter(dateFilter.toString());
								}
							   // The column comes back as Timestamp, but it now sits last in the
							   // field list.
							   resultDataSet = FilterDUtils.changFiledDataType(resultDataSet, property, Timestamp.class);
							}
						} else {
							qFilter = qFilter.and(filter);
						}
					}

				}
			}
			// The combined filter is applied once here; date filters were already applied inside
			// the loop.
			resultDataSet = resultDataSet.filter(qFilter.toString());
		}
		return resultDataSet;
	}

	public static Date getDate(String date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Quotes are removed because the filter text wraps its values in quotes.
			if(date.contains("'")){
				date = date.replaceAll("'","").trim();
			}
			return simpleDateFormat.parse(date);
		} catch (ParseException e) {
			// A parse failure is rethrown as KDBizException with a localized message.
			throw new KDBizException(e,new ErrorCode("",ResManager.loadKDString("日期格式转化异常","FilterDUtils_0","mmc-mrp-report")));
		}
	}

	public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> clazz) {
		// Example: with fields a, b, c and name b cast to Timestamp, the select becomes "a, c,
		// cast(b as Timestamp)as b".
		return dataSet.select(arraysToString(
				addFileds(removeFiled(getDataSetFieldArray(dataSet), filedName), "cast(" + filedName + " as " + clazz.getSimpleName() + ")" + "as " + filedName + "")));
	}

	public static String arraysToString(String[] sourceFileds) {
		String arrayS = Arrays.toString(sourceFileds);
		// Arrays.toString yields "[a, b]"; cutting off the brackets leaves "a, b" for a select
		// list.
		return arrayS.substring(1, arrayS.length() - 1);
	}

	public static String[] addFileds(String[] source, String... addFiled) {
		return ArrayUtils.addAll(source, addFiled);
	}

	public static String[] removeFiled(String[] source, String... removeFileds) {
		// Names are matched exactly, and every occurrence of a listed name is dropped from source.
		Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
		for (String removeFiled : removeFileds) {
			removeFiledSet.add(removeFiled);
		}

		List<String> fileds = new ArrayList<>(source.length);
		for (String string : source) {
			if (!removeFiledSet.contains(string)) {
				fileds.add(string);
			}
		}

		return fileds.toArray(new String[fileds.size()]);
	}

	public static String[] getDataSetFieldArray(DataSet dataSet) {
		Set<String> fileds = getDataSetField(dataSet);
		return fileds.toArray(new String[fileds.size()]);
	}

	public static Set<String> getDataSetField(DataSet dataSet) {
		return getDataSetField(dataSet, true);
	}

	public static Set<String> getDataSetField(DataSet dataSet, boolean isLinked) {
		Field[] fields = dataSet.getRowMeta().getFields();
		// With isLinked true the row-meta order is kept; otherwise the names are sorted. In both
		// cases duplicate names collapse.
		Set<String> fs = isLinked ? new LinkedHashSet<>(fields.length) : new TreeSet<>();

		for(int i = 0; i < fields.length; ++i) {
			String fieldName = fields[i].getName();
			fs.add(fieldName);
		}

		return fs;
	}



}
