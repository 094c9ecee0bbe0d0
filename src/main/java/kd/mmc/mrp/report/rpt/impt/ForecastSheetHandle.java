/*
 * Reads an import sheet row by row and holds the state that an import service works with.
 * handleRow checks the header row against the configured report columns and passes each non-empty
 * later row to parsedRowData, which is an empty hook here. Parsed records, base-data codes to
 * check, matches and per-row error text sit in fields that the lazy getters create on first use;
 * dbData, mustInputColumns and datas are set from outside. fillErrorMsg builds two texts per row:
 * a list of duplicate row numbers and a newline-separated list of other errors.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

public class ForecastSheetHandle<T> extends SheetHandler {

	/**
	 * 固定字段的列数,从0开始
	 */
	private int fixCloumnsEndIndex;
	/**
	 * 需求看板配置列表
	 */
	private List<AbstractReportColumn> cloumns;
	/*
	 * 基础资料相关
	 */
	/**
	 * 需要检查的基础资料,【基础资料标识：Set<基础资料主键>】
	 */
	private Map<String, Set<String>> baseDatas;
	/**
	 * 和数据库的预测数据匹配
	 */
	private Map<T, T> matchDatas;
	/**
	 * 引入数据
	 */
	private List<T> datas;
	/**
	 * 错误信息[key:行号-value:[0]重复行号信息,[1]其他错误信息]
	 */
	private Map<Integer, StringJoiner[]> errorMsgs;

	/**
	 * 已有数据
	 */
	private Map<T, T> dbData;

	/**
	 * 更新数量
	 */
	private int updateNum;

	/**
	 * 必填字段
	 */
	private Set<String> mustInputColumns;

	public ForecastSheetHandle() {
		super();
	}

	public ForecastSheetHandle(List<AbstractReportColumn> cloumns, int fixCloumnsEndIndex) {
		super();
		this.fixCloumnsEndIndex = fixCloumnsEndIndex;
		this.cloumns = cloumns;
	}

	@Override
	public void handleRow(SheetHandler.ParsedRow parsedRow) {
		// Rows below 2 are ignored. Row 2 must be the header, and every row after it is data.
		if (parsedRow.getRowNum() == 2) {
			checkTableTile(parsedRow);
		}
		if (parsedRow.getRowNum() > 2) {
			checkData(parsedRow);
		}
	}

	private void checkData(ParsedRow parsedRow) {
		if (isEmptyRow(parsedRow)) { // 判断空行
			return;
		}

		// 行数解析数据并进行数据校验
		parsedRowData(parsedRow);
	}

	/**
	 * 解析数据
	 * 
	 * @param parsedRow
	 */
	public void parsedRowData(ParsedRow parsedRow) {
	}

	/**
	 * 加入基础数据
	 * 
	 * @param data
	 */
	public void addBaseData(T data) {
	}

	/**
	 * 表头文字校验
	 */
	private void checkTableTile(ParsedRow parsedRow) {
		Map<Integer, String> tableTitle = parsedRow.getData();
		// Only the first cloumns.size() header cells are compared, by position, so extra cells on
		// the right are not checked. One mismatch aborts the whole import with an exception. Each
		// column must be a ReportColumn or the cast fails.
		for (int i = 0; i < cloumns.size(); i++) {
			ReportColumn reportColumn = (ReportColumn) cloumns.get(i);
			String name = reportColumn.getCaption().getLocaleValue();
			String tableTitleName = tableTitle.get(i);
			if (!StringUtils.equals(name, tableTitleName)) {
				throw new KDBizException(
						ResManager.loadKDString("引入文件错误，请按引出模板引入。", "ForecastSheetHandle_0", "mmc-mrp-report", new Object[0]));
			}
		}
	}

	/**
	 * Turns a cell's text into a value by field type. Decimal and qty cells become BigDecimal,
	 * with an empty cell read as zero. Text and any other type return the string unchanged.
	 * Non-empty text for a numeric type goes to DataType.convertValue as it is.
	 */
	protected Object convertValue(String fieldType, String cellValue) {
		switch (fieldType) {
		case "text":
			return cellValue;
		case "decimal":
			if (StringUtils.isEmpty(cellValue)) {
				return BigDecimal.ZERO;
			}
			return DataType.convertValue(DataType.BigDecimalType, cellValue);
		case "qty":
			if (StringUtils.isEmpty(cellValue)) {
				return BigDecimal.ZERO;
			}
			return DataType.convertValue(DataType.BigDecimalType, cellValue);
		default:
			return cellValue;
		}
	}

	public Map<Integer, StringJoiner[]> getErrorMsgs() {
		if (errorMsgs == null) {
			errorMsgs = new HashMap<>();
		}
		return errorMsgs;
	}

	/**
	 * 如果这一行数据全都为空，判定为空行
	 *
	 * @param parsedRow 这一行数据
	 * @return 结果
	 */
	private boolean isEmptyRow(ParsedRow parsedRow) {
		Map<Integer, String> row = parsedRow.getData();
		// A missing or empty map counts as an empty row. So does a row whose every cell is null,
		// empty or whitespace.
		if (row == null || row.isEmpty()) {
			return true;
		}
		boolean isEmptyRow = true;
		Collection<String> values = row.values();
		for (String value : values) {
			if (StringUtils.isNotBlank(value)) {
				isEmptyRow = false;
			}
		}
		return isEmptyRow;
	}

	public Map<T, T> getMatchDatas() {
		if (matchDatas == null) {
			matchDatas = new HashMap<>();
		}
		return matchDatas;
	}

	public List<T> getDatas() {
		if (datas == null) {
			datas = new ArrayList<>();
		}
		return datas;
	}

	public void setDatas(List<T> datas) {
		this.datas = datas;
	}

	public Map<String, Set<String>> getBaseDatas() {
		if (baseDatas == null) {
			baseDatas = new HashMap<>();
		}
		return baseDatas;
	}

	public List<AbstractReportColumn> getCloumns() {
		return cloumns;
	}

	public Map<T, T> getDbData() {
		return dbData;
	}

	public Set<String> getMustInputColumns() {
		return mustInputColumns;
	}

	public void setMustInputColumns(Set<String> mustInputColumns) {
		this.mustInputColumns = mustInputColumns;
	}

	/**
	 * index is the row number and seq picks the slot: 0 for duplicate rows, 1 for other errors;
	 * the array has only two slots. For seq 0 the first call writes the localized prefix with
	 * detailMsg filled in, and later calls append with commas before the closing ']', so details 3
	 * then 5 end in "[3,5]". For seq 1 each detail becomes its own line.
	 */
	public void fillErrorMsg(Integer index, int seq, CharSequence detailMsg) {
		StringJoiner[] errorMsgInfo = getErrorMsgs().computeIfAbsent(index, x -> new StringJoiner[2]);
		StringJoiner errorMsg = errorMsgInfo[seq];
		if (errorMsg == null) {
			if (seq == 0) {
				errorMsg = new StringJoiner(",", "", "]");
				errorMsg.add(String.format(
						ResManager.loadKDString("与文件内数据重复行号为[%s", "ForecastSheetHandle_1", "mmc-mrp-report", new Object[0]),
						detailMsg));
				errorMsgInfo[seq] = errorMsg;
				return;
			} else {
				errorMsg = new StringJoiner("\n");
				errorMsgInfo[seq] = errorMsg;
			}
		}
		errorMsg.add(detailMsg);
	}

	public int getFixCloumnsEndIndex() {
		return fixCloumnsEndIndex;
	}

	/**
	 * @param dbData the dbData to set
	 */
	public void setDbData(Map<T, T> dbData) {
		this.dbData = dbData;
	}

	/**
	 * Read by saveOrUpdateData to size its block of generated ids.
	 */
	protected void addUpdateNum() {
		updateNum++;
	}

	public int getUpdateNum() {
		return updateNum;
	}

	/**
	 * 检查大浮点数是否输入合法
	 * 
	 * @param value
	 * @return
	 */
	protected boolean checkBigdecimalFormat(String value) {
		// Up to 20 integer digits, with an optional sign and a point before 1 to 10 fraction digits.
		return Pattern.matches("[-+]?[0-9]{1,20}+(\\.[0-9]{1,10})|[-+]?[0-9]{1,20}", value);
	}
}
