/*
 * Turns one parsed spreadsheet row into a StockForeCastEntity and records it in the shared state
 * kept by ForecastSheetHandle. Each cell is checked for a required value and converted by its
 * field type. Columns after the fixed-column end index are stored as dynamic quantities, and the
 * others are mapped onto named entity fields. Rows whose release status maps to "B" stop before
 * anything is recorded. Other rows are checked against earlier rows for duplicates and added to
 * the row list, then either take ids from a matching stored record or have their material and
 * organization codes registered for lookup.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.impt.SheetHandler;
import kd.mmc.mrp.rpt.entity.StockForeCastEntity;

public class StockForecastSheetHandle extends ForecastSheetHandle<StockForeCastEntity> {

	public StockForecastSheetHandle(List<AbstractReportColumn> cloumns, int fixCloumnsEndIndex) {
		super(cloumns, fixCloumnsEndIndex);
	}

	@Override
	public void parsedRowData(SheetHandler.ParsedRow parsedRow) {
		List<AbstractReportColumn> cloumns = getCloumns();
		Set<String> mustInputColumns = getMustInputColumns();
		Integer rowNum = parsedRow.getRowNum();
		StockForeCastEntity entity = new StockForeCastEntity();
		int fixColumnEndIndex = getFixCloumnsEndIndex();
		// Sized for the columns after the fixed block; it receives only values that pass both the
		// non-negative check and the length check.
		List<BigDecimal> dynamicDatas = new ArrayList<BigDecimal>(cloumns.size() - fixColumnEndIndex);
		entity.setDynamicData(dynamicDatas);
		entity.setRow(rowNum);
		for (int i = 0; i < cloumns.size(); i++) {
			ReportColumn cellHead = (ReportColumn) cloumns.get(i);
			String columnKey = cellHead.getFieldKey();
			// The sum column is skipped entirely, so it is neither validated nor stored on the
			// entity.
			if ("sumqty".equals(columnKey)) {
				continue;
			}
			String cellValue = parsedRow.get(i);
			String columnName = cellHead.getCaption().getLocaleValue();
			// A missing required cell is reported but the cell is still converted, so the same
			// column can also get a type error from the conversion below.
			if (StringUtils.isEmpty(cellValue) && mustInputColumns.contains(columnKey)) {
				fillErrorMsg(rowNum, 1,
						String.format(ResManager.loadKDString("%s：数据未填写。", "StockForecastSheetHandle_0", "mmc-mrp-report", new Object[0]),
						        columnName));
			}
			String fieldType = StringUtils.isEmpty(cellHead.getFieldType()) ? "text" : cellHead.getFieldType();
			try {
				Object value = convertValue(fieldType, cellValue);
				// Only indexes strictly greater than the fixed-columns end index count as dynamic
				// quantities; the end index itself still goes through setEntityValue.
				if (i > fixColumnEndIndex) {
					// If the converted value is null or not a BigDecimal, the cast or compareTo
					// throws and the catch below reports a data type error for this column.
					BigDecimal val = (BigDecimal) value;
					if (val.compareTo(BigDecimal.ZERO) < 0) {
						fillErrorMsg(rowNum, 1,
								String.format(ResManager.loadKDString("%s：数据不能小于0。", "StockForecastSheetHandle_1", "mmc-mrp-report", new Object[0]),
										columnName));
					} else if (!checkBigdecimalFormat(cellValue)) {
						fillErrorMsg(rowNum, 1,
								String.format(
										ResManager.loadKDString("%s：数据不能超过30位，整数位不能超过20位。", "StockForecastSheetHandle_2", "mmc-mrp-report", new Object[0]),
										columnName));
					} else {
						dynamicDatas.add(val);
					}
				} else {
					setEntityValue(entity, columnKey, value);
				}
			} catch (Exception e) {
				fillErrorMsg(rowNum, 1,
						String.format(ResManager.loadKDString("%s：数据类型错误。", "StockForecastSheetHandle_3", "mmc-mrp-report", new Object[0]), columnName));
			}
		}
		// Status "B" comes from setEntityValue when the cell holds the published caption; such
		// rows are neither duplicate-checked nor collected.
		if ("B".equals(entity.getReleasestatus())) {
			return;
		}
		Map<StockForeCastEntity, StockForeCastEntity> matchDatas = getMatchDatas();
		// The lookup relies on StockForeCastEntity's equals and hashCode. On a repeat, the earlier
		// row gets an error naming this row's number plus one, and this row is still added to the
		// data list.
		StockForeCastEntity repeatData = matchDatas.get(entity);
		if (repeatData != null) {
			fillErrorMsg(repeatData.getRow(), 0, entity.getRow() + 1 + "");
		} else {
			matchDatas.put(entity, entity);
		}
		getDatas().add(entity);
		Map<StockForeCastEntity, StockForeCastEntity> dbDatas = getDbData();
		StockForeCastEntity dbData = dbDatas.get(entity);
		// A matching stored record supplies the ids, so the row is not registered for base-data
		// lookup and is not counted by addUpdateNum.
		if (dbData != null) {
			entity.setId(dbData.getId());
			entity.setOperatorId(dbData.getOperatorId());
			entity.setOrgId(dbData.getOrgId());
			entity.setMaterialId(dbData.getMaterialId());
		} else {
			addBaseData(entity);
			addUpdateNum();
		}
	}

	@Override
	public void addBaseData(StockForeCastEntity stockForeCastEntity) {
		String materialNo = stockForeCastEntity.getMaterialNo();
		Map<String, Set<String>> baseDatas = getBaseDatas();
		if (StringUtils.isNotEmpty(materialNo)) {
			Set<String> materials = baseDatas.computeIfAbsent("bd_material", x -> new HashSet<>());
			materials.add(materialNo);

		}
		String orgNo = stockForeCastEntity.getOrgNo();
		if (StringUtils.isNotEmpty(orgNo)) {
			Set<String> orgs = baseDatas.computeIfAbsent("bos_org", x -> new HashSet<>());
			orgs.add(orgNo);
		}
	}

	private void setEntityValue(StockForeCastEntity entity, String columnKey, Object value) {
		switch (columnKey) {
		case "material":
			entity.setMaterialNo((String) value);
			break;
		case "supplyorg":
			entity.setOrgNo((String) value);
			break;
		case "remark":
			entity.setRemark((String) value);
			break;
		case "releasestatus":
			// Only a value equal to the localized published caption becomes "B"; any other text,
			// including an empty one, becomes "A".
			if (ResManager.loadKDString("已发布", "StockForecastSheetHandle_4", "mmc-mrp-report", new Object[0]).equals(value)) {
				value = "B";
			} else {
				value = "A";
			}
			entity.setReleasestatus((String) value);
			break;
		default:
			break;
		}
	}
}
