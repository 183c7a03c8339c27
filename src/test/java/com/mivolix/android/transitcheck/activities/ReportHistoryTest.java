package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;
import com.mivolix.android.transitcheck.inspection.ReportHistoryOfflineDao;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Drawer;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** Inspection history synced from the portal (task 7), PDFs downloaded (task 6) and opened. */
@RunWith(AppTestRunner.class)
public class ReportHistoryTest {

    static List<String> cards(RecyclerView list) {
        List<String> out = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(texts(list.getChildAt(i), new StringBuilder()).toString().trim());
        }
        return out;
    }

    static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void historyFromThePortalWithPdfsOpened() throws Exception {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        Drawer.tap(menu, "INSPECTIONS", "INSPECTION HISTORY");
        Activity history = Tablet.follow(menu);
        assertEquals(ActivityReportHistory.class, history.getClass());
        RecyclerView list = history.findViewById(R.id.rv_reports_history);
        Tablet.await("two reports as PDFs", () -> cards(list).size() == 2 && cards(list).stream().allMatch(c -> c.contains("PDF")));
        assertEquals("[FAIL | PRE-TRIP INSPECTION | COMPLETED BY: MARIA GARCIA | PDF |, PASS | PRE-TRIP INSPECTION | COMPLETED BY: JOHN DOE | PDF |]",
                cards(list).toString().replaceAll("DATE: [^|]*\\| ", ""));
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.mivolix.android.safefleet.provider/external_files/history/201/9002.pdf", open.getData().toString());
        String pdf = new String(Files.readAllBytes(new File(history.getExternalFilesDir(null), "history/201/9002.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("INSPECTION REPORT 9002"));
    }

    /** ActivityReportHistoryRetrieval (no screen starts it): a typed asset number opens that vehicle's history; blank and unknown ids are refused. */
    @Test
    public void lookupByVehicleOpensItsHistory() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        tablet.pickVehicle("1402");
        Activity lookup = Tablet.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityReportHistoryRetrieval.class));
        EditText id = lookup.findViewById(R.id.etBus);
        lookup.findViewById(R.id.bStart).performClick();
        assertEquals("Vehicle ID cannot be empty", String.valueOf(id.getError()));
        id.setText("9999");
        lookup.findViewById(R.id.bStart).performClick();
        assertTrue(Tablet.dialog(), Tablet.dialog().startsWith("INVALID VEHICLE ID"));
        id.setText("2210");
        lookup.findViewById(R.id.bStart).performClick();
        Activity history = Tablet.follow(lookup);
        RecyclerView list = history.findViewById(R.id.rv_reports_history);
        Tablet.await("the bus's report", () -> cards(list).size() == 1 && cards(list).get(0).contains("PDF"));
        assertTrue(cards(list).get(0), cards(list).get(0).contains("POST-TRIP INSPECTION | COMPLETED BY: ANNA SMITH"));
    }

    /** From the staff menu: POST-TRIP answered (interior clean, odometer), signed; the landing screen. */
    static Activity finishPostTrip(Tablet tablet) {
        return InspectionStart.passAndSignPostTrip(InspectionStart.begin(tablet, "POST-TRIP"));
    }

    /** An inspection finished without a network: its offline report is in the history and opens in ActivityOfflineInspectionReport. */
    @Test
    public void offlineReportOfAnInspectionFinishedWithoutNetwork() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        Activity landing = finishPostTrip(tablet);

        Drawer.tap(menu, "INSPECTIONS", "INSPECTION HISTORY");
        Activity history = Tablet.follow(landing);
        RecyclerView list = history.findViewById(R.id.rv_reports_history);
        Tablet.await("the offline report", () -> cards(list).size() == 1);
        assertEquals("[PASS | POST-TRIP INSPECTION | COMPLETED BY: DOE, JOHN | OFFLINE |]", cards(list).toString().replaceAll("DATE: [^|]*\\| ", ""));
        assertTrue(texts(history.findViewById(R.id.ll_status_bar), new StringBuilder()).toString().contains("NO NETWORK AVAILABLE FOR AN UPDATE"));
        history.findViewById(R.id.b_update_history).performClick();
        Tablet.idle();
        assertEquals("NO NETWORK AVAILABLE", EmailInspectionsTest.toast());
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Activity report = Tablet.follow(history);
        assertEquals(ActivityOfflineInspectionReport.class, report.getClass());
        ListView rows = report.findViewById(R.id.lv_offline_insp);
        StringBuilder shown = new StringBuilder("\n");
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            texts(rows.getAdapter().getView(i, null, rows), shown).append("\n");
        }
        for (String row : new String[]{"INSPECTION PASSED", "INSPECTION TYPE | POST-TRIP", "INSPECTED BY | JOHN DOE", "ODOMETER | 48500", "INTERIOR CLEAN | YES"}) {
            assertTrue(shown.toString(), shown.toString().contains("\n" + row + " |"));
        }
    }

    /** Finished online: the inspection is uploaded (its offline report re-keyed to the portal's id), and the history downloads its PDF in the report's place. */
    @Test
    public void uploadedInspectionsPdfReplacesItsOfflineReport() throws Exception {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        Activity landing = finishPostTrip(tablet);
        long offlineId = landing.getIntent().getLongExtra("INSPECTION", -1);
        assertTrue(ReportHistoryOfflineDao.isOfflineReportStored(AppReve.getInstance2().getDatabase(), (int) offlineId));
        Tablet.await("the signature at the portal", () -> !PortalServer.posts("signature").isEmpty());
        JSONArray uploaded = PortalServer.data().getJSONArray("HISTORY");
        long portalId = uploaded.getJSONObject(uploaded.length() - 1).getLong("INSPECTION_ID");
        // the upload's own history sync (task 7 for that report, then 6) fetches its PDF
        File pdf = new File(landing.getExternalFilesDir(null), "history/201/" + portalId + ".pdf");
        Tablet.await("the uploaded inspection's PDF", pdf::exists);
        Drawer.tap(menu, "INSPECTIONS", "INSPECTION HISTORY");
        Activity history = Tablet.follow(landing);
        RecyclerView list = history.findViewById(R.id.rv_reports_history);
        Tablet.await("three reports as PDFs", () -> cards(list).size() == 3 && cards(list).stream().allMatch(c -> c.contains("PDF")));
        assertTrue(cards(list).get(0), cards(list).get(0).startsWith("PASS | POST-TRIP INSPECTION | COMPLETED BY: DOE, JOHN"));
        assertFalse(ReportHistoryOfflineDao.isOfflineReportStored(AppReve.getInstance2().getDatabase(), (int) offlineId));
    }

    /** A staff with the LIMITHIST flag is told so and sees only reports they completed: none of the bus's two. */
    @Test
    public void limitedHistoryShowsOnlyOwnReports() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("asmith", "5678");
        Tablet.dialogButton(R.id.bDialogCancelOk);
        Tablet.dialogButton(R.id.bDialogCancelOk);
        tablet.screen = Tablet.follow(tablet.screen);
        Activity menu = tablet.pickVehicle("1402");
        Drawer.tap(menu, "INSPECTIONS", "INSPECTION HISTORY");
        Activity history = Tablet.follow(menu);
        Tablet.await("the limited history notice", () -> Tablet.dialog().startsWith("LIMITED INSPECTION HISTORY\n"));
        Tablet.await("the bus's two PDFs", () -> InspectionHistoryReport.getAvailableReportsForVehicle(AppReve.getInstance2().getDatabase(), 201)
                .stream().filter(r -> r.getFileState().equals(InspectionHistoryReport.FILE_STATE_UPLOADING)).count() == 2);
        assertEquals(0, cards(history.findViewById(R.id.rv_reports_history)).size());
    }
}
