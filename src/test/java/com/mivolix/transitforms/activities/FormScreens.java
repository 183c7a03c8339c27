package com.mivolix.transitforms.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.support.SignatureView;

import app.core.TransitCheckApplication;
import app.data.forms.FormTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Tablet;

/** The forms screens as a signed-in user works them (registered tablet, jdoe, bus 1402). */
public final class FormScreens {
    /** Registers, signs in, picks the bus and opens FORMS once the portal's form templates are stored. */
    public static Activity formsMenu() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity staffMenu = tablet.pickVehicle("1402");
        Tablet.await("form templates", () -> FormTemplate.getAllFormTemplates(db()).size() == 2);
        return tapTile(staffMenu, "FORMS");
    }

    public static android.database.sqlite.SQLiteDatabase db() {
        return TransitCheckApplication.getInstance().getReadableDatabase();
    }

    /** Touches the icon of the menu tile with this label; the screen it opens. */
    public static Activity tapTile(Activity menu, String label) {
        for (TextView t : views(menu, TextView.class)) {
            if (label.equals(t.getText().toString()) && t.getId() == R.id.label) {
                touch(((View) t.getParent()).findViewById(R.id.icon));
                return Tablet.follow(menu);
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Taps the start button of the list row titled `title`; the screen it opens. */
    public static Activity openRow(Activity list, String title) {
        for (TextView t : views(list, TextView.class)) {
            if (title.equals(t.getText().toString())) {
                View row = (View) t.getParent();
                while (row.findViewById(R.id.primaryButton) == null && row.findViewById(R.id.itemPrimaryButton) == null) {
                    row = (View) row.getParent();
                }
                View button = row.findViewById(R.id.primaryButton);
                (button != null ? button : row.findViewById(R.id.itemPrimaryButton)).performClick();
                return Tablet.follow(list);
            }
        }
        throw new AssertionError("no row " + title);
    }

    public static <T> List<T> views(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(a, TextView.class)) {
            out.add(t.getText().toString());
        }
        return out;
    }

    public static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 30, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 20, 0));
        Tablet.idle();
    }

    /** Types into the (last) text item labelled `label`. */
    public static void type(Activity form, String label, String text) {
        for (TextView t : reversed(views(form, TextView.class))) {
            if (label.equals(t.getText().toString()) && t.getId() == R.id.TEXT_INPUT_LABEL) {
                ((TextView) ((View) t.getParent()).findViewById(R.id.TEXT_INPUT_FIELD)).setText(text);
                return;
            }
        }
        throw new AssertionError("no text item " + label);
    }

    /** Clicks the (last) radio button or check box showing `choice`. */
    public static void check(Activity form, String choice) {
        for (CompoundButton b : reversed(views(form, CompoundButton.class))) {
            if (choice.equals(b.getText().toString())) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    /** Picks `value` in the (last) spinner labelled `label`. */
    public static void select(Activity form, String label, String value) {
        for (TextView t : reversed(views(form, TextView.class))) {
            if (label.equals(t.getText().toString()) && t.getId() == R.id.spinnerLabel) {
                android.widget.Spinner s = ((View) t.getParent()).findViewById(R.id.spinnerWidget);
                for (int i = 0; i < s.getCount(); i++) {
                    if (value.equals(s.getItemAtPosition(i))) {
                        s.setSelection(i);
                        Tablet.idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no spinner " + label + " with " + value);
    }

    public static <T> List<T> reversed(List<T> list) {
        List<T> out = new ArrayList<>(list);
        java.util.Collections.reverse(out);
        return out;
    }

    /** Draws on the (last) signature pad shown. */
    public static void sign(Activity form) {
        List<SignatureView> pads = views(form, SignatureView.class);
        touch(pads.get(pads.size() - 1).getChildAt(0));
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        Tablet.idle();
    }

    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Tablet.idle();
    }

    /** The fused location provider's fix, as it reaches the form. */
    public static void fix(ActivityForm form, double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(4f);
        l.setTime(System.currentTimeMillis());
        form.onLocationUpdate(l);
    }

    /** PICTURE on the (last) module, then the camera app or the gallery hands back a photo. */
    public static void photo(ActivityForm form, boolean camera) throws Exception {
        List<View> icons = new ArrayList<>();
        for (View v : views(form, View.class)) {
            if (v.getId() == R.id.ICON_PICTURE) {
                icons.add(v);
            }
        }
        touch(icons.get(icons.size() - 1));
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            answer(DialogInterface.BUTTON_NEGATIVE);
            IntentForResult shot = shadowOf(form).getNextStartedActivityForResult();
            Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            jpeg(new File(form.getExternalFilesDir(null), out.getPath().substring("/external_files/".length())));
            shadowOf(form).receiveResult(shot.intent, Activity.RESULT_OK, null);
        } else {
            answer(DialogInterface.BUTTON_POSITIVE);
            IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
            File picked = jpeg(new File(form.getCacheDir(), "gallery.jpg"));
            Gallery.path = picked.getPath();
            Robolectric.setupContentProvider(Gallery.class, "media");
            shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        }
        Tablet.idle();
    }

    public static File jpeg(File file) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return file;
    }

    /** The gallery app's media store: one picture, at `path`. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Fills INCIDENT REPORT's one section (gallery photo), signs the summary and finalizes; the form screen. */
    public static ActivityForm incidentReport(Activity menu) throws Exception {
        ActivityForm form = (ActivityForm) openRow(tapTile(menu, "START NEW FORM"), "INCIDENT REPORT");
        select(form, "TYPE", "COLLISION");
        type(form, "DESCRIPTION", "BUS 1402 SIDE MIRROR HIT");
        check(form, "NO");
        photo(form, false);
        tap(form, R.id.next_button);
        form.sectionList.scrollToPosition(form.listAdapter.getItemCount() - 1);
        Tablet.idle();
        sign(form);
        tap(form, R.id.finalize_button);
        return form;
    }

    /** Waits until the forms' background tasks (template sync, uploads) have run. */
    public static void tasksDone() {
        Tablet.await("forms tasks", () -> TransitCheckApplication.getInstance().getAppSession()
                .getImmediateTasksOfTypes(101, 102, 103, 104, 105).isEmpty());
    }

    public static int count(String table) {
        try (Cursor c = db().rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public static String one(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
