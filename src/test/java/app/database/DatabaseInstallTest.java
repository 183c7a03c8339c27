package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import app.cache.delta.DeltaHelper;
import app.core.TransitCheckApplication;
import app.data.forms.FormsDatabase;
import app.util.RefreshThrottle;
import com.mivolix.core.db.room.DeltaRequest;
import com.mivolix.core.db.room.FailedDeltaDao;
import com.mivolix.core.db.room.TimeProcessed;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;

/** The app's start installs the four SQLite databases from assets, and the Room database works. */
@RunWith(AppTestRunner.class)
public class DatabaseInstallTest {

    @Test
    public void startInstallsDatabases() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(new File(ctx.getExternalCacheDir(), "DbConfig").exists());
        assertTrue(new File(ctx.getExternalCacheDir(), "DbInspection").exists());
        assertTrue(new File(ctx.getExternalCacheDir(), "DbForms").exists());
        assertTrue(new File(ctx.getExternalFilesDir(null), "DbLogs").exists());

        ConfigStore store = new ConfigStore();
        assertEquals("110", store.getValue("previous_version"));
        store.setBaseUrl("https://one/");
        store.setBaseUrl("https://two/");
        assertEquals("https://two/", store.getServerUrl());
        Cursor c = TransitCheckApplication.getInstance().getWritableDatabase()
                .rawQuery("select count(*) from config where config=?", new String[]{"base_url"});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();

        assertEquals(0, Staff.getRowCount());
        assertTrue(new FormsDatabase().tableExists("form_templates", "form_edit", "post_form", "form_gps"));

        // Room: failed deltas and sync times (off the main thread, as the tasks call them)
        AtomicReference<Object[]> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            FailedDeltaDao dao = TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao();
            DeltaHelper.recordFailedDelta(7, -1, 1, false);
            DeltaHelper.recordFailedDelta(7, -1, 1, false);
            DeltaHelper.recordFailedDelta(3, 9, 5, false);
            DeltaRequest staff = dao.findByStaffId(7);
            int count = dao.countAll();
            DeltaHelper.removeSuccessfulDelta(7, -1, 1);
            TimeProcessed t = new TimeProcessed();
            t.setType(4);
            t.setTime(System.currentTimeMillis());
            TransitCheckApplication.getInstance().getAppDatabase().timeProcessedDao().insert(t);
            TransitCheckApplication.getInstance().getAppDatabase().timeProcessedDao().insert(t);
            result.set(new Object[]{staff.attempts, count, dao.findByStaffId(7), dao.findByVehicleAndTemplateId(3, 9).templateId,
                    RefreshThrottle.isStale(4)});
        });
        worker.start();
        worker.join();
        Object[] r = result.get();
        assertEquals(2, r[0]);
        assertEquals(2, r[1]);
        assertNull(r[2]);
        assertEquals(9, r[3]);
        assertFalse((Boolean) r[4]);
    }
}
