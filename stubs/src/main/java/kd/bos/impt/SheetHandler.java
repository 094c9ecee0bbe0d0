// Stand-in for the platform class kd.bos.impt.SheetHandler: receives an import sheet row by row.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    /** Called by the import once per sheet row, in order. */
    public abstract void handleRow(ParsedRow parsedRow);

    /** One sheet row: its 0-based row number and its cell texts by 0-based column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        /** The text of the cell in that column, null when the row has none. */
        public String get(int column) {
            return data == null ? null : data.get(column);
        }
    }
}
