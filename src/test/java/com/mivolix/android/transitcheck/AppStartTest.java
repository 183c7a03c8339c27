package com.mivolix.android.transitcheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivolix.android.transitcheck.activities.ActivityInit;
import com.mivolix.android.transitcheck.activities.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testsupport.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAgain() {
        startsToInitScreen();
    }

    @Test
    public void startsToInitScreen() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertEquals(AppReve.class, app.getClass());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("NEXT " + next);
        Activity init = Robolectric.buildActivity(ActivityInit.class, next).setup().get();
        System.out.println("INIT " + init);
    }
}
