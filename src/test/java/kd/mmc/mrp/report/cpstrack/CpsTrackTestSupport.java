/*
 * Test helper for the tracking reports. It resets the database to the shared cpstrack.json fixture
 * and opens the report form that belongs to the given query plugin's class. It then searches that
 * form and reads the list rows back. Call open first, then search with the returned view; col and
 * assertDecimals work on the rows that search returns, and date builds expected day values.
 */
package kd.mmc.mrp.report.cpstrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;

/** Opens a tracking report's own form on the shared fixture and reads the searched rows. */
final class CpsTrackTestSupport {
    /**
     * Each query plugin class maps to its form id. For a class that is not listed, FORMS.get
     * returns null, and open passes that null on as the form id.
     */
    private static final Map<Class<?>, String> FORMS = Map.of(CpsTrackRptQuery.class, "mrp_cps_track_sm",
            CpsTrackPomMFTOrderRptQuery.class, "mrp_cps_track_pom", CpsTrackOmMFTOrderRptQuery.class, "mrp_cps_track_om",
            CpsTrackStockRptQuery.class, "mrp_cps_track_stock");

    private CpsTrackTestSupport() {
    }

    static ReportView open(AbstractReportListDataPlugin queryPlugin) {
        // Clearing before loading means rows left by an earlier test cannot add to this report's
        // results.
        DataFixtures.clear();
        DataFixtures.load("cpstrack.json");
        return ReportViewHost.open(FORMS.get(queryPlugin.getClass()), queryPlugin);
    }

    static List<DynamicObject> search(ReportView view) {
        // A refused search fails the test here, so callers never read rows from a list that was
        // not searched.
        assertTrue(view.search());
        ReportList list = view.getControl("reportlistap");
        return list.getReportModel().getRows();
    }

    static List<Object> col(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    static void assertDecimals(List<DynamicObject> rows, String field, String... expected) {
        // The row count is checked first, so the index loop below cannot run past the list; the
        // field name labels the failure.
        assertEquals(expected.length, rows.size(), field);
        for (int i = 0; i < expected.length; i++) {
            // compareTo ignores scale, where equals would not: expected "5" matches a stored 5.00.
            assertEquals(0, new BigDecimal(expected[i]).compareTo(rows.get(i).getBigDecimal(field)),
                    field + " row " + i + ": " + rows.get(i).get(field));
        }
    }

    static Date date(String text) {
        try {
            // The text is parsed in the JVM's default time zone to midnight of that day. The
            // checked ParseException is rethrown unchecked so that callers need no throws clause.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
