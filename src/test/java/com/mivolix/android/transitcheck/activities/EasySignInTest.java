package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import app.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestRunner;
import testsupport.Tablet;

/** An outside app signs a driver in with employee id, PIN and the vehicle's VIN. */
@RunWith(AppTestRunner.class)
public class EasySignInTest {
    @Test
    public void outsideAppSignsInStraightToTheTemplates() {
        new Tablet().register();
        Intent easy = new Intent().setClassName(RuntimeEnvironment.getApplication(), ActivityMain.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("EASY_USER", "E1001").putExtra("EASY_PIN", "4321").putExtra("EASY_VIN", "2C4RDGBG5ER334455");
        Activity main = Tablet.launch(easy);

        Intent next = Tablet.peekNext(main);
        assertEquals(ActivityVehicleTemplate.class.getName(), next.getComponent().getClassName());
        assertEquals("2C4RDGBG5ER334455", next.getStringExtra("EASY_VIN"));
        assertEquals(101, next.getIntExtra("USER", -1));
        assertEquals(203, PrefsStore.getInt2("VEHICLE_ID", -1));
        assertEquals(ActivityVehicleTemplate.class, Tablet.follow(main).getClass());
    }
}
