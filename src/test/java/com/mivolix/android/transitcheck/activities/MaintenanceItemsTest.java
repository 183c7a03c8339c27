package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.VehicleMaintenanceItems;
import com.mivolix.android.transitcheck.activities.maintenanceitems.AssignedMaintenanceFragment;
import com.mivolix.android.transitcheck.activities.maintenanceitems.OutstandingMaintenanceFragment;
import com.mivolix.android.transitcheck.activities.maintenanceitems.RecentMaintenanceFragment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.InspectionStart;
import testsupport.Tablet;
import testsupport.Tiles;

/** The bus's maintenance items synced from the portal (task 28) in three tabs, a picture in the web view. */
@RunWith(AppTestRunner.class)
public class MaintenanceItemsTest {

    /** The tab's page as the user sees it after tapping the tab. */
    private static View tab(Activity screen, int index, Class<? extends Fragment> page) {
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(index).select();
        Tablet.idle();
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static String cards(View page) {
        return ReportHistoryTest.cards(page.findViewById(R.id.rv_recycler_view)).toString().replaceAll("DATE: [^|]*\\| |AS OF [^|]*\\| ", "");
    }

    @Test
    public void maintenanceItemsInThreeTabsWithPictures() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        Activity items = Tiles.open(menu, "ASSET MAINTENANCE");
        Tablet.await("the portal's items", () -> !((ActivityVehicleMaintenanceItems) items).isLoading());

        View outstanding = tab(items, 0, OutstandingMaintenanceFragment.class);
        assertEquals("[SERVICE BRAKES | WHEELS | COMPLAINT | INSPECTION: PRE-TRIP INSPECTION | INSPECTION ID: 9002 | COMPLAINT: FAIL"
                + " | INSPECTOR NOTE: PEDAL SOFT, REAR PADS WORN\n | PICTURE |]",
                cards(outstanding));
        assertTrue(ReportHistoryTest.texts(tab(items, 1, AssignedMaintenanceFragment.class), new StringBuilder()).toString()
                .startsWith("NO ASSIGNED\nMAINTENANCE ITEMS AVAILABLE"));
        assertEquals("[ODOMETER | CAB | COMPLAINT | INSPECTION: PRE-TRIP INSPECTION | INSPECTION ID: 9001 | COMPLAINT: 47980"
                + " | INSPECTOR NOTE: ODOMETER CABLE REPLACED\n | REPAIR"
                + " | REPAIR INSPECTION ID: 9002 |  | NOTE: Reading verified after repair | BY: MARIA GARCIA - |]",
                cards(tab(items, 2, RecentMaintenanceFragment.class)).replaceAll(" - [0-9/: ]*\\|", " - |"));

        outstanding = tab(items, 0, OutstandingMaintenanceFragment.class);
        InspectionStart.find(outstanding, v -> v.getId() == R.id.button_media).performClick();
        Intent show = shadowOf(items).peekNextStartedActivity();
        assertTrue(show.getBooleanExtra("IS_PICTURE", false));
        Activity web = Tablet.follow(items);
        WebView picture = (WebView) InspectionStart.find(web.findViewById(R.id.web_view_pictures), v -> v instanceof WebView);
        assertEquals(PortalServer.baseUrl() + "/media/8001", shadowOf(picture).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(picture).getLastAdditionalHttpHeaders();
        assertEquals("12", headers.get("ENTITY_ID"));
    }

    /** At an inspection item with an open request (synced at the vehicle pick) a badge counts it; it opens that item's requests only. */
    @Test
    public void inspectionItemBadgeOpensItsRequests() {
        InspectionRun run = new InspectionRun();
        run.signIn();
        Tablet.await("the pick's maintenance sync", () -> VehicleMaintenanceItems.isVehicleStored(AppReve.getInstance2().getDatabase(), 201));
        run.screen = InspectionStart.begin(run.tablet, "PRE-TRIP");
        run.type("48500");
        assertEquals(View.GONE, run.screen.findViewById(R.id.previousItemText).getVisibility());
        run.slide(10);
        run.type("8");
        View badge = run.screen.findViewById(R.id.previousItemText);
        assertEquals("SERVICE BRAKES 1", run.header() + " " + ReportHistoryTest.texts(badge, new StringBuilder()).toString().replace(" | ", ""));
        badge.performClick();
        Intent open = Tablet.peekNext(run.screen);
        assertEquals(0, open.getIntExtra("PAGE TO DISPLAY", -1));
        Activity items = Tablet.follow(run.screen);
        assertEquals("[SERVICE BRAKES | WHEELS | COMPLAINT | INSPECTION: PRE-TRIP INSPECTION | INSPECTION ID: 9002 | COMPLAINT: FAIL"
                + " | INSPECTOR NOTE: PEDAL SOFT, REAR PADS WORN\n | PICTURE |]", cards(tab(items, 0, OutstandingMaintenanceFragment.class)));
        assertEquals("[]", cards(tab(items, 2, RecentMaintenanceFragment.class)));
    }
}
