package kd.mmc.mrp.report.rpt.impt.util;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of one sheet's XML: turns rows and cells (shared strings and number styles resolved)
 * into {@link SheetContentsHandler} calls. Each row starts with the sheet width taken from the
 * sheet's {@code dimension}, so a handler can pad trailing blank cells.
 */
public class FctSheetHandler extends DefaultHandler {

    /** Receives the rows of a sheet: row numbers and cell references as in the file (rows from 0). */
    public interface SheetContentsHandler {
        void startRow(int rowNum, int maxColNumber);

        void finishRow(int rowNum);

        void cell(String cellReference, String formattedValue, XSSFComment comment);

        void headerFooter(String text, boolean isHeader, String tagName);
    }

    private final XSSFSheetXMLHandler delegate;
    /**
     * Stays 0 when the sheet has no dimension element or its ref is empty.
     */
    private int maxColNumber;

    public FctSheetHandler(StylesTable styles, ReadOnlySharedStringsTable strings, SheetContentsHandler handler,
            boolean formulasNotResults) {
        // Adapts POI's callbacks: endRow becomes finishRow, and every startRow also gets the sheet
        // width.
        this.delegate = new XSSFSheetXMLHandler(styles, strings, new XSSFSheetXMLHandler.SheetContentsHandler() {
            @Override
            public void startRow(int rowNum) {
                // Reads the width current at row start; dimension comes before the rows, so every
                // row sees it.
                handler.startRow(rowNum, maxColNumber);
            }

            @Override
            public void endRow(int rowNum) {
                handler.finishRow(rowNum);
            }

            @Override
            public void cell(String cellReference, String formattedValue, XSSFComment comment) {
                handler.cell(cellReference, formattedValue, comment);
            }

            @Override
            public void headerFooter(String text, boolean isHeader, String tagName) {
                handler.headerFooter(text, isHeader, tagName);
            }
        }, formulasNotResults);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("dimension".equals(localName) || "dimension".equals(qName)) {
            // ref is "A1:K20" (or a single cell "A1"); the width is the last column's number.
            String ref = attributes.getValue("ref");
            if (ref != null && !ref.isEmpty()) {
                // "A1:K20" gives "K20", column index 10, width 11; "A1" has no ':' so the whole
                // ref is used, giving 1.
                maxColNumber = new CellReference(ref.substring(ref.indexOf(':') + 1)).getCol() + 1;
            }
        }
        // The dimension element is still passed on, so POI sees every element unchanged.
        delegate.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        delegate.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        delegate.characters(ch, start, length);
    }
}
