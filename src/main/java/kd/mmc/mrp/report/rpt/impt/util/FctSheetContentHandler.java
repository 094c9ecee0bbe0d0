/*
 * Builds each spreadsheet row as a list of strings whose index equals the column index, for
 * subclasses to consume in endRow. cell fills in empty strings for columns skipped between
 * reported cells. finishRow pads the end of the row up to the column count given in startRow
 * before calling endRow. The list is reused and cleared at each startRow, so a subclass has to
 * copy any row it wants to keep. convertNumberValue gives subclasses a quantity parser that maps
 * blank and negative text to zero.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFComment;

/**
 * 基础 Handler 类，处理外部数据之通用性方法
 * 
 */
public class FctSheetContentHandler implements FctSheetHandler.SheetContentsHandler {

    /**
     * Column index of the last cell seen in this row; -1 means none yet, so gaps before the first
     * cell are counted from column 0.
     */
    private int preColNum = -1;
    // 维度名字
    protected List<String> colNames;
    // 是否报错
    protected boolean isError = false;
    // 进度
    protected int progress = 0;
    // 备注列
    protected int remarksIndex = -1;
    // 数量起始列
    protected int qtyStartIndex = -1;
    // 物料维度的值做key
    protected Map<String, Map<String, Object>> materialMap;
    // 每行数据的所有列数据
    protected List<String> rows;
    // 最大列数
    protected int maxColNumber;

    public FctSheetContentHandler(int expectedSize) {

        this.rows = Lists.newArrayListWithExpectedSize(expectedSize);
    }

    @Override
    public void startRow(int rowNum, int maxColNumber) {
        preColNum = -1;
        this.maxColNumber = maxColNumber;
        rows.clear();
    }

    /**
     * 完成一行的处理，如出现列结尾为空无法读取 Cell，则在此处统一补全处理
     */
    @Override
    public void finishRow(int rowNumber) {
        int size = rows.size();
        if (size < maxColNumber) {
            // For example, maxColNumber 5 with 3 cells read adds two empty strings, so rows holds
            // at least maxColNumber entries before endRow.
            for (int i = 0; i < maxColNumber - size; i++) {
                rows.add("");
            }
        }
        endRow(rowNumber);
    }

    protected void endRow(int rowNum) {}

    /**
     * 处理列，防止存在完全空列没有从 Excel 中读取的问题
     */
    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment xssfComment) {
        int currColNum = new CellReference(cellReference).getCol();
        // For example, with preColNum -1 and reference "C5" (column 2), two empty strings are
        // added before the value, which leaves it at index 2.
        int missColNum = currColNum - preColNum - 1;
        for (int i = 0; i < missColNum; i++) {
            rows.add("");
        }
        preColNum = currColNum;
        rows.add(formattedValue);
    }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName) {}

    /**
     * 转换数字列格式
     *
     * @param value
     * @return
     */
    protected BigDecimal convertNumberValue(String value) {
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        // 负值按 0 处理
        BigDecimal qty = new BigDecimal(value);
        return qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
    }
}
