/*
 * Turns each parsed Excel row into a ProductionForeCastEntity, checking required cells, value
 * types and the trailing numeric columns, and records each problem through fillErrorMsg against
 * the row number. Cells up to and including the fixed-column end index are mapped onto entity
 * fields by column key in setEntityValue. Later cells are collected in order as the entity's
 * dynamic quantities. Rows whose status maps to "B" stop after parsing. Other rows are checked for
 * repeats against earlier rows (getMatchDatas) and against stored records (getDbData). A stored
 * match lends its IDs. Otherwise addBaseData queues the row's numbers for lookup and addUpdateNum
 * counts the row.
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
import kd.mmc.mrp.rpt.entity.ProductionForeCastEntity;

public class ProductionForecastSheetHandle extends ForecastSheetHandle<ProductionForeCastEntity> {
    public ProductionForecastSheetHandle(List<AbstractReportColumn> cloumns, int fixCloumnsEndIndex) {
        super(cloumns, fixCloumnsEndIndex);
    }

    @Override
    public void parsedRowData(SheetHandler.ParsedRow parsedRow) {
        // 根据excel内容 生成ForeCastEntity解析好的数据
        List<AbstractReportColumn> cloumns = getCloumns();
        Set<String> mustInputColumns = getMustInputColumns();
        Integer rowNum = parsedRow.getRowNum();
        ProductionForeCastEntity entity = new ProductionForeCastEntity();
        int fixColumnEndIndex = getFixCloumnsEndIndex();
        // The size is only an initial capacity and the list starts empty. Only values that pass
        // both checks are appended, so a rejected cell makes the list shorter and adds no
        // placeholder.
        List<BigDecimal> dynamicDatas = new ArrayList<>(cloumns.size() - fixColumnEndIndex);
        entity.setDynamicData(dynamicDatas);
        entity.setRow(rowNum);
        // 逐列解析单元格数据
        for (int i = 0; i < cloumns.size(); i++) {
            ReportColumn reportColumn = (ReportColumn) cloumns.get(i);
            String columnKey = reportColumn.getFieldKey();
            // Cells are read by position, so the sheet's columns must follow the same order as
            // cloumns.
            String cellValue = parsedRow.get(i);
            String columnName = reportColumn.getCaption().getLocaleValue();
            // A missing required cell only records an error and parsing goes on, so convertValue
            // still runs on the empty cell.
            if (StringUtils.isEmpty(cellValue) && mustInputColumns.contains(columnKey)) {
                // 提示不为空的字段 未填写 错误
                fillErrorMsg(rowNum, 1, String.format(ResManager.loadKDString("%s：数据未填写。", "ProductionForecastSheetHandle_0", "mmc-mrp-report", new Object[0]), columnName));
            }
            // 校验类型
            String fieldType = StringUtils.isEmpty(reportColumn.getFieldType()) ? "text" : reportColumn.getFieldType();
            // Any exception thrown in this block, including a failed cast to BigDecimal, is
            // reported as a data type error for the column, and the row keeps parsing.
            try {
                Object value = convertValue(fieldType, cellValue);
                // The comparison is strict, so with an end index of 3, columns 0 to 3 are fixed
                // fields and column 4 onward are dynamic quantities.
                if(i > fixColumnEndIndex ) {
                    BigDecimal val = (BigDecimal) value;
                    // A negative value is reported before the length check, and a value is
                    // appended only after both checks pass.
                    if(val.compareTo(BigDecimal.ZERO) < 0) {
                        //提示不能小于0
                        fillErrorMsg(rowNum, 1, String.format(ResManager.loadKDString("%s：数据不能小于0。", "ProductionForecastSheetHandle_1", "mmc-mrp-report", new Object[0]), columnName));
                    } else if(!checkBigdecimalFormat(cellValue)) {
                        //超30位提示
                        fillErrorMsg(rowNum, 1, String.format(ResManager.loadKDString("%s：数据不能超过30位，整数位不能超过30位。", "ProductionForecastSheetHandle_2", "mmc-mrp-report", new Object[0]), columnName));
                    } else {
                        dynamicDatas.add(val);
                    }
                } else {
                    setEntityValue(entity, columnKey, value);
                }
            }catch (Exception e){
                //填报输入格式错误
                fillErrorMsg(rowNum, 1, String.format(ResManager.loadKDString("%s：数据类型错误。", "ProductionForecastSheetHandle_3", "mmc-mrp-report", new Object[0]), columnName));
            }
        }
        // 状态为已释放不查重 和 不导入
        if(StringUtils.equals("B", entity.getAcqstatus())){
            // Released rows are left out of the repeat checks, out of getDatas and out of the
            // update count.
            return;
        }
        // excel校验重复值
        Map<ProductionForeCastEntity, ProductionForeCastEntity> matchDatas = getMatchDatas();
        // The entity itself is the key, so what counts as a repeat depends on how
        // ProductionForeCastEntity defines equality.
        ProductionForeCastEntity repeatData = matchDatas.get(entity);
        // The error is filed against the earlier row with type 0, and its message is the current
        // row number plus one (row 7 gives "8"). The repeated entity is still added to datas
        // below.
        if (repeatData != null) {
            // 提示 行和字段重复了
            fillErrorMsg(repeatData.getRow(), 0, entity.getRow() + 1 + "");
        } else {
            matchDatas.put(entity, entity);
        }
        // 添加到datas
        getDatas().add(entity);
        // 与数据库校验重复
        Map<ProductionForeCastEntity, ProductionForeCastEntity> dbDatas = getDbData();
        ProductionForeCastEntity dbData = dbDatas.get(entity);
        // A stored record supplies the id, offering, operator and org IDs, so no base data is
        // collected for this row and the update count is not raised.
        if (dbData != null) {
            entity.setId(dbData.getId());
            entity.setOfferingId(dbData.getOfferingId());
            entity.setOperatorId(dbData.getOperatorId());
            entity.setOrgId(dbData.getOrgId());
        } else {
            //收集基础资料
            addBaseData(entity);
            //更新+1
            addUpdateNum();
        }
    }

    /**
     * 收集基础资料
     * @param productionForeCastEntity
     */
    @Override
    public void addBaseData(ProductionForeCastEntity productionForeCastEntity){
        // 基础资料
        String offeringNo = productionForeCastEntity.getOfferingNo();
        Map<String, Set<String>> baseDatas = getBaseDatas();
        // The offering number is registered under both the "bd_productsummary" key and the
        // "bd_material" key. The sets drop numbers repeated across rows.
        if (StringUtils.isNotEmpty(offeringNo)) {
            // 收集产品信息 numbers
            Set<String> offering = baseDatas.computeIfAbsent("bd_productsummary", x -> new HashSet<>());
            offering.add(offeringNo);
            Set<String> materials = baseDatas.computeIfAbsent("bd_material", x -> new HashSet<>());
            materials.add(offeringNo);
        }
        String orgNo = productionForeCastEntity.getOrgNo();
        if (StringUtils.isNotEmpty(orgNo)) {
            //供应组织
            Set<String> orgs = baseDatas.computeIfAbsent("bos_org", x -> new HashSet<>());
            orgs.add(orgNo);
        }
        String operatorNo = productionForeCastEntity.getOperatorNo();
        if (StringUtils.isNotEmpty(operatorNo)) {
            //订单录入人
            Set<String> operators = baseDatas.computeIfAbsent("bos_user", x -> new HashSet<>());
            operators.add(operatorNo);
        }
    }

    /**
     * The casts expect convertValue to return a String for these fixed columns. Column keys not
     * listed here are ignored.
     */
    private void setEntityValue(ProductionForeCastEntity entity, String columnKey, Object value) {
        switch (columnKey) {
            case "offeringno":
                entity.setOfferingNo((String) value);
                break;
            case "supplyorg":
                entity.setOrgNo((String) value);
                break;
            case "demandmodel":
                // A blank demand model is stored as an empty string.
                if(StringUtils.isBlank(value)){
                    value = "";
                }
                entity.setDemandmodel((String) value);
                break;
            case "operatorno":
                entity.setOperatorNo((String) value);
                break;
            case "remark":
                entity.setRemark((String) value);
                break;
            case "acqstatus":
                // Only the localized "released" caption becomes "B". Any other value, including an
                // empty cell, becomes "A".
                if(ResManager.loadKDString("已释放", "ProductionForecastSheetHandle_4", "mmc-mrp-report", new Object[0]).equals(value)){
                    value = "B";
                }else{
                    value = "A";
                }
                entity.setAcqstatus((String) value);
                break;
            default:
        }
    }
}
