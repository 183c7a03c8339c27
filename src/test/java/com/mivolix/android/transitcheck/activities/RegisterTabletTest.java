package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.support.TemplatePictureFile;

import app.database.ConfigStore;
import app.database.Staff;
import app.util.LogoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Tablet;

/** A new tablet registers with an init key the portal knows and loads its master data. */
@RunWith(AppTestRunner.class)
public class RegisterTabletTest {
    @Test
    public void registersWithInitKeyAndReturnsToLogin() {
        assertEquals(ActivityMain.class, new Tablet().register().getClass());

        ConfigStore store = new ConfigStore();
        assertTrue(store.isConfigured());
        assertEquals(PortalServer.baseUrl(), store.getBaseUrl());
        assertEquals("1001", store.getDevice());
        assertEquals(AppTestRunner.ANDROID_ID, PortalServer.posts("device").get(0).json.optString("DEVICE_ANDROID_ID"));
        SQLiteDatabase db = AppReve.getInstance2().getDatabase();
        assertTrue(new Staff(db).loadByLogin("asmith"));
        assertTrue(new Vehicle(db).loadByAssetTagOrVin("15GGD271X91176543") > 0);
        try (Cursor lookup = db.rawQuery("select * from md_command_nouns", null)) {
            assertTrue(lookup.getCount() > 0);
        }
        assertTrue(LogoLoader.getLogoFile("primary_logo.png").length() > 0);
        Tablet.await("the template images (27, 34)", () -> {
            String[] pictures = TemplatePictureFile.templateDirectory().list();
            return pictures != null && pictures.length == 4;
        });
    }
}
