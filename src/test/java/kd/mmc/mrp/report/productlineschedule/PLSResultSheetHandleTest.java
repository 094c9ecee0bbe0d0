/*
 * Tests the import handler for line schedule results by feeding it parsed rows the way a sheet
 * reader would: a title row, a blank row, the header at row 2, then data rows from row 3. The
 * tests cover parsed entities and the numbers collected per org, missing required headers, per-row
 * error messages, rows dropped because of their status, and the cap on stored error messages.
 * Errors are read back from a map keyed by row number; the first two elements of each entry are
 * joined with "#".
 */
package kd.mmc.mrp.report.productlineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.impt.SheetHandler.ParsedRow;
import kd.mmc.mrp.rpt.entity.PlsResultEntity;

/** Line schedule result import check. */
class PLSResultSheetHandleTest {

    /** The template's header row (display names of mrp_pls_result), after a leading free column. */
    private static final String[] HEADER = {"备注", "源单编号", "源单类型", " 物料编码 ", "工作中心", "排程日期", "班次", "开始时间",
            "结束时间", "排产数量", "生产顺序", "推单状态", "生产组织"};

    /**
     * Keys are zero-based column indexes, matching how the handler receives cells.
     */
    private static Map<Integer, String> cells(String... values) {
        Map<Integer, String> m = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            m.put(i, values[i]);
        }
        return m;
    }

    /** A data row: note, bill no, type, material, work centre, date, shift, start, end, qty, order, status, org. */
    private static Map<Integer, String> row(String date, String start, String end, String qty, String order, String status) {
        // Fixes every column that the tests do not vary; the note, type and shift are left blank.
        return cells("", "MO-1", "", "M1", "W1", date, "", start, end, qty, order, status, "O1");
    }

    private static PLSResultSheetHandle importSheet(Map<Integer, String> header, List<Map<Integer, String>> rows) {
        PLSResultSheetHandle h = new PLSResultSheetHandle();
        // These row numbers become the keys for errors and the row numbers on entities, so data
        // rows count from 3.
        h.handleRow(new ParsedRow(0, cells("产线排程结果")));
        h.handleRow(new ParsedRow(1, cells("")));
        h.handleRow(new ParsedRow(2, header));
        for (int i = 0; i < rows.size(); i++) {
            h.handleRow(new ParsedRow(3 + i, rows.get(i)));
        }
        return h;
    }

    private static String errors(PLSResultSheetHandle h, int rowNum) {
        Object[] info = h.getErrorMsgs().get(rowNum);
        // Returns null when the row has no error entry.
        return info == null ? null : info[0] + "#" + info[1];
    }

    @Test
    void goodRowsBecomeEntitiesAndTheirNumbersAreCollected() throws Exception {
        // The header padded with spaces around the material name still maps. Times such as "8:5"
        // and "17:30:15" accept one-digit parts and optional seconds, and "2024/03/02" is accepted
        // as a second date form.
        PLSResultSheetHandle h = importSheet(cells(HEADER), List.of(
                cells("x", "MO-001", "MO", "M1", "W1", "2024-03-01", "白班", "8:00", "17:30:15", "12.5", "3", "\u672a\u63a8\u5355", "O1"),
                cells("", "MO-002", "", "M2", "W2", "2024/03/02", "", "0:00", "8:5", "1", "", "", "O1"),
                cells("", " ", ""),
                cells("", "MO-003", "", "M1", "W1", "2024-03-03", "", "23:59", "23:59:59", "2", "999", "", "O2")));
        assertTrue(h.getErrorMsgs().isEmpty());
        List<PlsResultEntity> result = h.getResult();
        assertEquals(3, result.size(), "the blank row is skipped");
        PlsResultEntity e = result.get(0);
        // Input row numbers are kept, so the skipped blank row leaves a gap: 3, 4, 6.
        assertEquals(3, e.getRowNum());
        assertEquals("MO-001", e.getSourceOrderBillNo());
        assertEquals("MO", e.getSourceOrderType());
        assertEquals("白班", e.getWorkShift());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"), e.getPlsdate());
        // Times are stored as seconds from midnight: 8:00 is 28800 and 17:30:15 is 63015.
        assertEquals(8 * 3600, e.getWorkStartTime());
        assertEquals(17 * 3600 + 30 * 60 + 15, e.getWorkEndTime());
        assertEquals(new BigDecimal("12.5"), e.getWorkPlsQty());
        assertEquals(3, e.getProductionOrder());
        // This row's status text is stored as A.
        assertEquals("A", e.getStatus());
        PlsResultEntity e2 = result.get(1);
        assertEquals(4, e2.getRowNum());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-02"), e2.getPlsdate(), "second date pattern");
        assertEquals(0, e2.getWorkStartTime());
        assertEquals(8 * 3600 + 5 * 60, e2.getWorkEndTime());
        assertEquals(0, e2.getProductionOrder(), "a blank order is 0");
        assertEquals("A", e2.getStatus(), "a blank status is A");
        assertEquals(6, result.get(2).getRowNum());
        // Material and work centre numbers are grouped into sets per org number; source types
        // collect only the non-blank MO.
        assertEquals(Map.of("O1", Set.of("M1", "M2"), "O2", Set.of("M1")), h.getOrgToMaterielNumberMap());
        assertEquals(Map.of("O1", Set.of("W1", "W2"), "O2", Set.of("W1")), h.getOrgToWorkcentreNumberMap());
        assertEquals(Set.of("O1", "O2"), h.getOrgNumbers());
        assertEquals(Set.of("MO"), h.getSourceOrderTypeNumbers());
    }

    @Test
    void missingRequiredHeadersStopTheSheetWithOneErrorOnTheHeaderRow() {
        // material and qty headers missing (required); order header missing too (not required)
        PLSResultSheetHandle h = importSheet(cells("源单编号", "源单类型", "工作中心", "排程日期", "班次", "开始时间", "结束时间",
                "推单状态", "生产组织"), List.of(cells("MO-1", "", "W1", "2024-03-01", "", "8:00", "9:00", "", "O1")));
        // Only the header row gets an error, and no data row is parsed after it.
        assertEquals(Set.of(2), h.getErrorMsgs().keySet());
        // Only the two required headers are named in the message; the missing order header is not.
        assertEquals("\u8bf7\u6309\u5f15\u51fa\u6a21\u677f\u5f15\u5165,\n\u7f3a\u5c11\u5fc5\u5f55\u5b57\u6bb5:"
                + "物料编码\u3001\n排产数量\u3002\n#1", errors(h, 2));
        assertTrue(h.getResult().isEmpty());
    }

    @Test
    void badValuesAreReportedPerRowAndTheRowStillParsed() {
        PLSResultSheetHandle h = importSheet(cells(HEADER), List.of(
                cells("", "MO-1", "", "", "W1", "2024.03.01", "", "24:00", "8:60", "0", "1000", "", "O1"),
                row("2024-03-01", "8:00", "9:00", "abc", "-1", ""),
                row("2024-03-01", "8:00", "9:00", "-2", "x", "")));
        // Row 3 collects one message line per problem, in column order: blank material, dotted
        // date, 24:00, 8:60, qty 0 and order 1000.
        assertEquals("\u7b2c4\u884c\u9519\u8bef\u4fe1\u606f\n"
                + "物料编码\u6570\u636e\u672a\u586b\u5199\u3002\n"
                + "排程日期\u65e5\u671f\u683c\u5f0f\u9519\u8bef\u3002\n"
                + "开始时间\u65f6\u95f4\u683c\u5f0f\u9519\u8bef\u3002\n"
                + "结束时间\u65f6\u95f4\u683c\u5f0f\u9519\u8bef\u3002\n"
                + "排产数量\u5fc5\u987b\u5927\u4e8e0\u3002\n"
                + "生产顺序\u751f\u4ea7\u987a\u5e8f\u5fc5\u987b\u57280\u5230999\u4e4b\u95f4\u3002\n#6", errors(h, 3));
        // Quantity "abc" fails to parse, and order -1 is out of range.
        assertEquals("\u7b2c5\u884c\u9519\u8bef\u4fe1\u606f\n"
                + "排产数量\u6570\u503c\u683c\u5f0f\u9519\u8bef\u3002\n"
                + "生产顺序\u751f\u4ea7\u987a\u5e8f\u5fc5\u987b\u57280\u5230999\u4e4b\u95f4\u3002\n#2", errors(h, 4));
        // Here the quantity -2 parses but is not above zero, while order "x" fails to parse.
        assertEquals("\u7b2c6\u884c\u9519\u8bef\u4fe1\u606f\n"
                + "排产数量\u5fc5\u987b\u5927\u4e8e0\u3002\n"
                + "生产顺序\u6570\u503c\u683c\u5f0f\u9519\u8bef\u3002\n#2", errors(h, 5));
        // rows with errors are still handed back (status A); their failed values stay unset
        assertEquals(3, h.getResult().size());
        // Values that failed to parse or were blank stay null on the entity.
        PlsResultEntity bad = h.getResult().get(0);
        assertNull(bad.getPlsdate());
        assertNull(bad.getWorkPlsQty());
        assertNull(bad.getMaterielCode());
    }

    @Test
    void pushedRowsAreNotKeptAndOtherStatusTextsMeanNotPushed() {
        // The first row's status text drops the row; the unknown text "其他" keeps the second row
        // with status A.
        PLSResultSheetHandle h = importSheet(cells(HEADER), List.of(
                row("2024-03-01", "8:00", "9:00", "1", "1", "\u5df2\u63a8\u5355"),
                row("2024-03-01", "8:00", "9:00", "1", "2", "其他")));
        assertEquals(1, h.getResult().size());
        // Row number 4 shows that the second row is the one kept.
        assertEquals(4, h.getResult().get(0).getRowNum());
        assertEquals("A", h.getResult().get(0).getStatus());
    }

    @Test
    void errorsBeyondOneHundredRowsCollapseIntoOneEntry() {
        List<Map<Integer, String>> rows = new java.util.ArrayList<>();
        // Each of the 102 rows fails on quantity 0, and they are keyed 3 to 104.
        for (int i = 0; i < 102; i++) {
            rows.add(row("2024-03-01", "8:00", "9:00", "0", "1", ""));
        }
        PLSResultSheetHandle h = importSheet(cells(HEADER), rows);
        // rows 3..102 keep their messages, rows 103 and 104 only leave the "..." entry
        assertEquals(101, h.getErrorMsgs().size());
        assertTrue(h.getErrorMsgs().containsKey(102));
        assertFalse(h.getErrorMsgs().containsKey(103));
        // The overflow entry sits under key 1000001, away from any real row number.
        assertEquals("...#0", errors(h, 1000001));
    }
}
