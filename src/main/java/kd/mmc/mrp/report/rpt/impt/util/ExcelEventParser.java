/*
 * Reads the first worksheet of an .xlsx workbook as a stream of SAX events. parse opens the
 * package from the file path when one is set, otherwise from the stream. It then builds the styles
 * and shared strings tables and feeds the first sheet's XML to an FctSheetHandler. That handler
 * passes rows and cells on to the handler given in setHandler, or to a SimpleSheetContentsHandler.
 * The sheet stream, the package and a caller's input stream are all closed when parse ends.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Excel Events解析器，基于XSSF库处理方式+SAX解析 XML
 * 
 */
public class ExcelEventParser {

    private String filePath;
    private FctSheetHandler.SheetContentsHandler handler;
    private InputStream in;

    public ExcelEventParser(String filePath) {
        super();
        this.filePath = filePath;
    }

    public ExcelEventParser(InputStream in) {
        super();
        this.in = in;
    }

    /**
     * Returns this so the call can be chained before parse.
     */
    public ExcelEventParser setHandler(FctSheetHandler.SheetContentsHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * 处理方法
     * 
     * @throws Exception
     */
    public void parse() throws Exception {
        OPCPackage pkg = null;
        InputStream sheetInputStream = null;

        try {
            // A non-blank file path takes precedence over the stream given to the other
            // constructor.
            if (filePath != null && !filePath.trim().isEmpty()) {
                pkg = OPCPackage.open(filePath, PackageAccess.READ);
            } else {
                pkg = OPCPackage.open(in);
            }
            XSSFReader xssfReader = new XSSFReader(pkg);
            StylesTable styles = xssfReader.getStylesTable();
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);

            // Only the first sheet the reader returns is parsed; any later sheets are ignored.
            sheetInputStream = xssfReader.getSheetsData().next();

            processSheet(styles, strings, sheetInputStream);
        } finally {
            if (sheetInputStream != null) {
                sheetInputStream.close();
            }
            // The stream passed to the constructor is closed here, so the caller cannot reuse it
            // after parse.
            if (in != null) {
                in.close();
            }
            if (pkg != null) {
                pkg.close();
            }
        }
    }

    /**
     * 解析第一个sheet
     * 
     * @param styles
     * @param strings
     * @param sheetInputStream
     * @throws SAXException
     * @throws IOException
     */
    private void processSheet(StylesTable styles, ReadOnlySharedStringsTable strings, InputStream sheetInputStream)
        throws SAXException, IOException {
        // Names the JDK's bundled Xerces SAX parser explicitly; createXMLReader throws
        // SAXException if that class cannot be loaded.
        String className = "com.sun.org.apache.xerces.internal.parsers.SAXParser";
        XMLReader sheetParser = XMLReaderFactory.createXMLReader(className);
        // 防范XXE攻击
        sheetParser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        // With DOCTYPE declarations disallowed, sheet XML that contains one is rejected with a
        // parse error instead of being read.
        sheetParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        // 系统handler
        if (handler != null) {
            sheetParser.setContentHandler(new FctSheetHandler(styles, strings, handler, false));
        } else {
            // Without a handler the rows go to a SimpleSheetContentsHandler that is not kept
            // anywhere, so the parse only checks that the sheet can be read.
            sheetParser.setContentHandler(new FctSheetHandler(styles, strings, new SimpleSheetContentsHandler(), false));
        }
        sheetParser.parse(new InputSource(sheetInputStream));
    }

    public static class SimpleSheetContentsHandler implements FctSheetHandler.SheetContentsHandler {

        /**
         * Holds the cells of the current row only. It is cleared at each new row, and nothing
         * fills gaps for cells that are not reported.
         */
        protected List<String> row = new ArrayList<String>();

        @Override
        public void startRow(int rowNum, int maxColNumber) {
            row.clear();
        }

        @Override
        public void finishRow(int rowNum) {}

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            row.add(formattedValue);
        }

        @Override
        public void headerFooter(String text, boolean isHeader, String tagName) {}
    }

}
