/*
 * Parses an imported spreadsheet into PlsResultEntity rows for mrp_pls_result. Row 2 is the
 * header: each template field is matched to the column whose title equals the field's display
 * name. If a must-input column is missing, every later row is ignored. Each data row converts
 * dates, times, quantities, status and production order, and records field errors per row in
 * errorMsgs. Rows whose status resolves to B are dropped. All other rows go to result, and their
 * org, material, source type and work centre numbers are gathered for the caller to read through
 * the getters.
 */
package kd.mmc.mrp.report.productlineschedule;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;
import kd.mmc.mrp.rpt.entity.PlsResultEntity;

public class PLSResultSheetHandle extends SheetHandler {

	/**
	 * The order of these field keys sets the order of getFieldPropertys, and so the order in which
	 * a row's field errors are appended.
	 */
	private static String[] FIELDS = { "source_order_billno", "source_order_type", "materiel_code", "workcentre",
			"pls_date", "workshift", "workstarttime", "workendtime", "work_pls_qty", "production_order", "status","production_org"};

	private List<PlsResultEntity> result = new LinkedList<PlsResultEntity>();
	/**
	 * Each value holds a StringBuilder with the row's messages at [0] and an Integer error count
	 * at [1]. Key 1000001 is used only as an overflow marker.
	 */
	private Map<Integer/* 行号 */, Object[]/* 0 字符缓冲区，1错误数量 */> errorMsgs = new HashMap<>();
	private List<FieldProperty> fieldPropertys;// 模板字段
	/**
	 * Set to false by the header check when a must-input column is absent. handleRow then returns
	 * early for every later row.
	 */
	private boolean hasMustCloumn = true;// 包含所有必录项
	// 以下 缓存源单类型、物料、生产组织、工作中心
	private Set<String> sourceOrderTypeNumbers = new HashSet<>(4);
	/**
	 * Keyed by production org number. The key is null or blank when a row has no org.
	 */
	private Map<String/*生产组织*/,Set<String>/*物料*/> orgToMaterielNumberMap = new HashMap<>();
	private Map<String/*生产组织*/,Set<String>/*工作中心*/> orgToWorkcentreNumberMap = new HashMap<>();
	
	private Set<String> orgNumbers = new HashSet<>();
	

	/**
	 * Row 2 must arrive before the data rows, because checkIsTempField sets the column indexes
	 * that checkData reads. Row 1 is never processed.
	 */
	public void handleRow(ParsedRow parsedRow) {

		// 检查数据合法性
		if (parsedRow.getRowNum() == 2) {
			checkIsTempField(parsedRow);
		}
		if (!hasMustCloumn) {
			return;
		}
		if (parsedRow.getRowNum() > 2) {
			checkData(parsedRow);
		}
	}

	// 检查单元格格式
	private void checkData(ParsedRow parsedRow) {
		// 是否空行
		boolean isEmptyRow = isEmptyRow(parsedRow);
		if (isEmptyRow) {
			return;
		}
		// 拿出模板数据
		Map<Integer, String> data = parsedRow.getData();
		int rowNum = parsedRow.getRowNum();
		// 待存数据
		PlsResultEntity entity = new PlsResultEntity();
		// 模板映射
		List<FieldProperty> propertys = getFieldPropertys();
		// A field whose column was not found in the header has a null index, so its value is null
		// and it is treated as blank.
		for (FieldProperty item : propertys) {
			String value = data.get(item.getIndex());
			String number = item.getNumber();
			try {
				// A blank must-input field fails at once. A filled must-input field is converted
				// by the switch, and the continue skips the optional handling below.
				if (item.getMustInput() && StringUtils.isBlank(value)) {
					throw new KDBizException(ResManager.loadKDString("\u6570\u636e\u672a\u586b\u5199\u3002", "PLSResultSheetHandle_0", "mmc-mrp-report", new Object[0]));
				}
				if (item.getMustInput() && StringUtils.isNotBlank(value)) {
					switch (number) {
					case "pls_date":
						// Only these two patterns are tried, in order, with strict parsing.
						Date date = stringToDate(value, new String[] { "yyyy-MM-dd", "yyyy/MM/dd" });
						if (date == null)
							throw new KDBizException(ResManager.loadKDString("\u65e5\u671f\u683c\u5f0f\u9519\u8bef\u3002", "PLSResultSheetHandle_1", "mmc-mrp-report", new Object[0]));
						entity.setPlsdate(date);
						break;
					case "workstarttime":
						Integer workstarttime = stringToTime(value);
						entity.setWorkStartTime(workstarttime);
						break;
					case "workendtime":
						Integer workendtime = stringToTime(value);
						entity.setWorkEndTime(workendtime);
						break;
					case "work_pls_qty":
						BigDecimal plsqty = stringToBigDecimal(value);
						// The quantity must be positive: "0" or "-2" is rejected, while "0.5"
						// passes.
						if (plsqty.compareTo(BigDecimal.ZERO) <= 0)
							throw new KDBizException(ResManager.loadKDString("\u5fc5\u987b\u5927\u4e8e0\u3002", "PLSResultSheetHandle_2", "mmc-mrp-report", new Object[0]));
						entity.setWorkPlsQty(plsqty);
						break;
					default:
						setEntityProperties(entity, number, value);
						break;
					}
					continue;
				}
				// Status is read here only when it is optional. A blank status becomes A.
				if (StringUtils.equals("status", number)) {
					value = stringToStatus(value);
					entity.setStatus(value);
					continue;

				}
				if (StringUtils.equals("production_order", number)) {

					// A blank value becomes 0. The accepted range is 0 to 999, so "1000" fails and
					// "-1" fails.
					Integer order = stringToInt(value);
					if (order >= 0 && order <= 999)
						entity.setProductionOrder(order);
					else
						throw new KDBizException(ResManager.loadKDString("\u751f\u4ea7\u987a\u5e8f\u5fc5\u987b\u57280\u5230999\u4e4b\u95f4\u3002", "PLSResultSheetHandle_3", "mmc-mrp-report", new Object[0]));
					continue;

				}
				setEntityProperties(entity, number, value);
			} catch (KDBizException e) {
				// A row's first error creates its entry only while fewer than 100 rows hold
				// entries. Beyond that, one shared marker entry with "..." and count 0 is added,
				// and that row's messages are dropped. Rows already holding entries keep
				// collecting messages.
				Object[] errorMsgInfo = errorMsgs.get(rowNum);
				int size = errorMsgs.size();
				if (errorMsgInfo == null && size < 100) { // errorMsgs最大容量是100
					errorMsgInfo = new Object[2];
					errorMsgs.put(rowNum, errorMsgInfo);
				} else if (errorMsgInfo == null && size >= 100) {
					errorMsgs.computeIfAbsent(1000001, f -> new Object[] { new StringBuilder("..."), 0 });
				}
				if (errorMsgInfo != null) {
					// The row number shown in the message is rowNum + 1: data row 5 is reported as
					// 6. Each failed field adds a line made of its display name and the exception
					// message.
					StringBuilder errorMsg = errorMsgInfo[0] == null
							? new StringBuilder(
									String.format(ResManager.loadKDString("\u7b2c%s\u884c\u9519\u8bef\u4fe1\u606f\n", "PLSResultSheetHandle_4", "mmc-mrp-report", new Object[0]), rowNum + 1))
							: (StringBuilder) errorMsgInfo[0];
					errorMsg.append(String.format("%s%s\n", item.getName(), e.getMessage()));
					int errorCount = errorMsgInfo[1] == null ? 0 : (int) errorMsgInfo[1];
					errorMsgInfo[0] = errorMsg;
					errorMsgInfo[1] = ++errorCount;
				}
			}
		}
		// 已推单的行不再引入
		if (StringUtils.equals("B", entity.getStatus()))
			return;
		setMetaDataNumber(entity);
		entity.setRowNum(rowNum);
		result.add(entity);
	}

	/**
	 * Keys not listed here are ignored, so a value routed here for pls_date, status or
	 * production_order is not stored.
	 */
	private void setEntityProperties(PlsResultEntity entity, String number, String value) {
		switch (number) {
		case "source_order_billno":
			entity.setSourceOrderBillNo(value);
			break;
		case "source_order_type":
			entity.setSourceOrderType(value);
			break;
		case "materiel_code":
			entity.setMaterielCode(value);
			break;
		case "workcentre":
			entity.setWorkcentre(value);
			break;
		case "workshift":
			entity.setWorkShift(value);
			break;
		case "production_org":
			entity.setProductionOrg(value);
			break;
		default:
			break;
		}
	}

	// 收集生产组织、物料、源单类型、工作中心编码
	private void setMetaDataNumber(PlsResultEntity entity) {
		String productionOrg = entity.getProductionOrg();
		if (StringUtils.isNotBlank(productionOrg)) {
			orgNumbers.add(productionOrg);
		}
		if (StringUtils.isNotBlank(entity.getMaterielCode())) {
			// getOrDefault returns a fresh set for an unseen org, and the put stores it. Each org
			// number thus maps to the set of its material numbers.
			Set<String> meterielCodeSet = orgToMaterielNumberMap.getOrDefault(productionOrg, new HashSet<>());
			meterielCodeSet.add(entity.getMaterielCode());
			orgToMaterielNumberMap.put(productionOrg, meterielCodeSet);
		}
		if (StringUtils.isNotBlank(entity.getSourceOrderType())) {
			sourceOrderTypeNumbers.add(entity.getSourceOrderType());
		}
		if (StringUtils.isNotBlank(entity.getWorkcentre())) {
			Set<String> workcentreCodeSet = orgToWorkcentreNumberMap.getOrDefault(productionOrg, new HashSet<>());
			workcentreCodeSet.add(entity.getWorkcentre());
			orgToWorkcentreNumberMap.put(productionOrg, workcentreCodeSet);
		}
	}

	/**
	 * A row counts as empty when its map is null or empty, or when every cell is blank.
	 */
	private boolean isEmptyRow(ParsedRow parsedRow) {

		Map<Integer, String> row = parsedRow.getData();
		if (row == null || row.isEmpty())
			return true;
		boolean isEmptyRow = true;
		Collection<String> values = row.values();
		for (String value : values) {
			if (StringUtils.isNotBlank(value))
				isEmptyRow = false;
		}
		return isEmptyRow;

	}

	/**
	 * Blank text and the first localized label both map to A, and the second label maps to B. Any
	 * other text also falls back to A.
	 */
	private String stringToStatus(String value) {
		// 若为空或者为未推单，返回A
		if (StringUtils.isBlank(value) || StringUtils.equals(ResManager.loadKDString("\u672a\u63a8\u5355", "PLSResultSheetHandle_5", "mmc-mrp-report", new Object[0]), value)) {
			return "A";
		}
		if (StringUtils.equals(ResManager.loadKDString("\u5df2\u63a8\u5355", "PLSResultSheetHandle_6", "mmc-mrp-report", new Object[0]), value)) {
			return "B";
		}
		return "A";

	}

	private Integer stringToInt(String value) {

		if (StringUtils.isBlank(value))
			return 0;
		try {
			// Input with a sign or spaces inside, such as "1 2", throws and is reported as a
			// number format error.
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new KDBizException(ResManager.loadKDString("\u6570\u503c\u683c\u5f0f\u9519\u8bef\u3002", "PLSResultSheetHandle_7", "mmc-mrp-report", new Object[0]));
		}
	}

	private BigDecimal stringToBigDecimal(String value) {
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new KDBizException(ResManager.loadKDString("\u6570\u503c\u683c\u5f0f\u9519\u8bef\u3002", "PLSResultSheetHandle_7", "mmc-mrp-report", new Object[0]));
		}
	}

	/**
	 * 将 H:mm 或 H:mm:ss 格式的时间字符串转换为当天的秒数
	 * 
	 * @param value
	 * @return
	 */
	public static Integer stringToTime(String value) {

		if (StringUtils.isBlank(value))
			throw new KDBizException(ResManager.loadKDString("\u65f6\u95f4\u683c\u5f0f\u9519\u8bef\u3002", "PLSResultSheetHandle_8", "mmc-mrp-report", new Object[0]));
		// The hour is 0 to 23 with an optional leading digit, followed by one or two colon parts
		// of 0 to 59. For example, "8:30" gives 8*3600+30*60 = 30600 and "08:30:15" gives 30615.
		boolean isMatch = Pattern.matches("^(?:[01]{0,1}\\d|2[0-3])(?::[0-5]{0,1}\\d){1,2}$", value);
		if (!isMatch) {
			throw new KDBizException(ResManager.loadKDString("\u65f6\u95f4\u683c\u5f0f\u9519\u8bef\u3002", "PLSResultSheetHandle_8", "mmc-mrp-report", new Object[0]));
		}
		String[] times = value.split(":");
		Integer second = null;
		// The regex allows only two or three parts, so second is always set once this point is
		// reached.
		if (times.length == 2) {
			second = Integer.parseInt(times[0]) * 3600 + Integer.parseInt(times[1]) * 60;
		}
		if (times.length == 3) {
			second = Integer.parseInt(times[0]) * 3600 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2]);
		}
		return second;
	}

	/**
	 * 将任意格式的字符串转换为指定格式的日期
	 * 
	 * @param v
	 * @param formats:需要转换的字符串的所有date格式形式
	 * @return
	 */
	private Date stringToDate(String v, String[] formats) {
		if (v == null) {
			return null;
		}
		SimpleDateFormat[] dateFormats = getDateFormats(formats);
		for (int i = 0; i < dateFormats.length; i++) {
			try {
				// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
				// rolling them over. The first format that parses wins.
				dateFormats[i].setLenient(false);
				return dateFormats[i].parse(v);
			} catch (ParseException e) {
				continue;
			}
		}
		return null;
	}

	private SimpleDateFormat[] getDateFormats(String[] formats) {

		SimpleDateFormat[] simpleDateFormats = null;

		// A null or empty format array falls back to the four default patterns.
		if (formats != null && formats.length != 0) {
			simpleDateFormats = new SimpleDateFormat[formats.length];
			for (int i = 0; i < formats.length; i++) {
				simpleDateFormats[i] = new SimpleDateFormat(formats[i]);
			}
		} else {
			// 默认支持格式
			simpleDateFormats = new SimpleDateFormat[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
					new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
					new SimpleDateFormat("yyyy/MM/dd") };
		}
		return simpleDateFormats;

	}

	/**
	 * 判断必填字段是否存在
	 */
	private void checkIsTempField(ParsedRow parsedRow) {

		StringBuilder errorMsg = null;

		List<FieldProperty> propertys = getFieldPropertys();
		for (FieldProperty item : propertys) {
			Map<Integer, String> data = parsedRow.getData();

			// A header cell matches when its trimmed text equals the field's display name. The
			// first matching column sets the index.
			for (Map.Entry<Integer, String> entry : data.entrySet()) {
				String v = entry.getValue();
				Integer index = entry.getKey();
				String name = StringUtils.isBlank(v) ? "" : v.trim();
				if (StringUtils.equals(name, item.getName())) {
					item.setIndex(index);
					break;
				}
			}
			if (item.getMustInput() && item.getIndex() == null) {
				if (errorMsg == null) {
					errorMsg = new StringBuilder(
							ResManager.loadKDString("\u8bf7\u6309\u5f15\u51fa\u6a21\u677f\u5f15\u5165,\n\u7f3a\u5c11\u5fc5\u5f55\u5b57\u6bb5:", "PLSResultSheetHandle_9", "mmc-mrp-report", new Object[0]));
				}
				errorMsg.append(item.getName()).append("\u3001\n");
			}
		}
		if (errorMsg != null) {
			// The last missing field ended with a separator character and then a newline.
			// Replacing the character at length-2 swaps that separator for the closing character
			// and keeps the newline.
			errorMsg.replace(errorMsg.length() - 2, errorMsg.length() - 1, "\u3002");
			// The header row is stored with count 1. Clearing hasMustCloumn stops all data row
			// processing.
			Object[] errorMsgInfo = { errorMsg, 1 };
			errorMsgs.put(parsedRow.getRowNum(), errorMsgInfo);
			hasMustCloumn = false;
		}

	}

	/**
	 * 获取 mrp_pls_result 的模板字段属性
	 * 
	 * @return
	 */
	private List<FieldProperty> getFieldPropertys() {

		// The list is built once and reused, so the indexes set by the header check persist for
		// the data rows. An empty list is rebuilt.
		if (fieldPropertys != null && !fieldPropertys.isEmpty())
			return fieldPropertys;

		BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType("mrp_pls_result");
		List<FieldProperty> lfieldPropertys = new ArrayList<>(FIELDS.length);
		for (String field : FIELDS) {
			FieldProperty property = new FieldProperty();
			DynamicProperty dynamicProperty = type.getProperty(field);
			property.setNumber(field);
			// Header titles must match these display names in the current locale.
			property.setName(dynamicProperty.getDisplayName().getLocaleValue());
			property.setAlias(dynamicProperty.getAlias());
			boolean mustInput = isMustInput(dynamicProperty);
			property.setMustInput(mustInput);
			lfieldPropertys.add(property);
		}
		fieldPropertys = lfieldPropertys;

		return fieldPropertys;
	}

	/**
	 * Types other than these three are treated as optional.
	 */
	public boolean isMustInput(DynamicProperty dynamicProperty) {
		boolean mustInput = false;
		if (dynamicProperty instanceof BasedataProp) {

			mustInput = ((BasedataProp) dynamicProperty).isMustInput();

		} else if (dynamicProperty instanceof FieldProp) {

			mustInput = ((FieldProp) dynamicProperty).isMustInput();

		} else if (dynamicProperty instanceof MulBasedataProp) {

			mustInput = ((MulBasedataProp) dynamicProperty).isMustInput();
		}
		return mustInput;
	}

	public List<PlsResultEntity> getResult() {
		return result;
	}

	public void setResult(List<PlsResultEntity> result) {
		this.result = result;
	}

	public void setFieldPropertys(List<FieldProperty> fieldPropertys) {
		this.fieldPropertys = fieldPropertys;
	}

	public Map<Integer, Object[]> getErrorMsgs() {
		return errorMsgs;
	}

	public Map<String, Set<String>> getOrgToMaterielNumberMap() {
		return orgToMaterielNumberMap;
	}

	public Map<String, Set<String>> getOrgToWorkcentreNumberMap() {
		return orgToWorkcentreNumberMap;
	}
	

	public Set<String> getOrgNumbers() {
		return orgNumbers;
	}

	public Set<String> getSourceOrderTypeNumbers() {
		return sourceOrderTypeNumbers;
	}

}
