package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestRunner;
import testsupport.Drawer;
import testsupport.Tablet;

/** Job 4: inspection history synced from the portal (task 7), PDFs downloaded (task 6) and opened. */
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
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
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
}
