package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import ui.home.menu.HomeMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;
import testsupport.Tablet;

/** A signed-in driver picks the vehicle by VIN and lands on the staff menu. */
@RunWith(AppTestRunner.class)
public class VehicleSelectTest {
    @Test
    public void picksVehicleByVinAndShowsStaffMenu() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("2C4RDGBG5ER334455");

        assertEquals(ActivityStaffMenu.class, menu.getClass());
        assertEquals("JOHN DOE", ((TextView) menu.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("2014 DODGE GRAND CARAVAN - 3305", ((TextView) menu.findViewById(R.id.toolbar_subtitle)).getText().toString());
        List<String> tiles = new ArrayList<>();
        collectTiles(menu.findViewById(R.id.ll_entity), tiles);
        assertEquals("[OTHER ENABLED, START INSPECTION ENABLED, ASSET MAINTENANCE ENABLED, HELP ENABLED, FORMS ENABLED, ADMIN ENABLED]",
                tiles.toString());
    }

    private static void collectTiles(View view, List<String> tiles) {
        if (view instanceof HomeMenuItem) {
            HomeMenuItem tile = (HomeMenuItem) view;
            tiles.add(tile.getMenuLabel().getText() + " " + tile.getState());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTiles(((android.view.ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }
}
