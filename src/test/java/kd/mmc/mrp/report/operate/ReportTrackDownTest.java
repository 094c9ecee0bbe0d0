/*
 * Tests the ReportTrackDown operation on two hosts: a report list whose primary key is the
 * purchase order id, and a purchase order bill form. In both cases the operation shows
 * TrackDown.TRACK_FORM with three custom parameters. These are billIds, a caption and targetBills,
 * the downstream bills grouped by entity, and each is checked against the trackdown.json fixture.
 */
package kd.mmc.mrp.report.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DataFixtures;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.operate.botp.TrackDown;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.ReportViewHost;
import kd.bos.servicehelper.QueryServiceHelper;

/** Track down from a report whose rows carry bill ids as their primary key. */
class ReportTrackDownTest {

    /** A report listing purchase orders, the order id being the list's primary key ("billid"). */
    static class PurOrderQuery extends AbstractReportListDataPlugin {
        @Override
        public DataSet query(ReportQueryParam param, Object selectedObj) {
            // The id is aliased as billid, which the form uses as the list's primary key. Sorting
            // by billno fixes which orders rows 0 and 1 hold.
            return QueryServiceHelper.queryDataSet(getClass().getName(), "pm_purorderbill", "id billid,billno", null, "billno");
        }
    }

    @BeforeEach
    void setUp() {
        // Every test starts from the same fixture, so the expected ids below stay stable.
        DataFixtures.clear();
        DataFixtures.load("operate/trackdown.json");
    }

    @Test
    void selectedReportRowsAreTrackedWithCleanCaption() {
        ReportView view = ReportViewHost.open("mrp_tracktest_rpt", new PurOrderQuery());
        assertTrue(view.search());
        ((ReportList) view.getControl("reportlistap")).selectRows(new int[] {0, 1}, 0);

        // On the report, the ids come from the selected rows 0 and 1.
        assertTrue(view.invokeOperation(new ReportTrackDown()));
        // The track form is the first form the operation shows.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(TrackDown.TRACK_FORM, shown.getFormId());
        assertEquals(List.of(901L, 902L), shown.getCustomParam("billIds"));
        // The report has no bill number: "采购跟踪表(null)" loses "null", then "()".
        assertEquals("采购跟踪表", shown.getCustomParam("caption"));
        // Downstream bills are grouped by target entity: orders 901 and 902 together reach one
        // inbound bill and two receipt notices.
        assertEquals(Map.of("im_purinbill", List.of(6001L), "pm_receiptnotice", List.of(5001L, 5002L)),
                shown.getCustomParam("targetBills"));
    }

    @Test
    void onABillFormTheBillItselfIsTracked() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pm_purorderbill");
        FormView bill = ReportViewHost.openForm(param, null);
        // On a bill form, the id and bill number are set on the model; the operation tracks that
        // one bill and uses its number in the caption.
        bill.getModel().setValue("id", 903L);
        bill.getModel().setValue("billno", "PO-3");

        assertTrue(bill.invokeOperation(new ReportTrackDown()));
        FormShowParameter shown = bill.getShownForms().get(0);
        assertEquals(List.of(903L), shown.getCustomParam("billIds"));
        assertEquals("采购订单(PO-3)", shown.getCustomParam("caption"));
        // Bill 903 has only one receipt notice downstream.
        assertEquals(Map.of("pm_receiptnotice", List.of(5003L)), shown.getCustomParam("targetBills"));
    }
}
