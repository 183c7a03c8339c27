package com.mivolix.transitforms.activities;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivolix.android.safefleet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestRunner;

/** A new form from a template, through the wizard, photo, GPS fixes and signatures, to its saved rows. */
@RunWith(AppTestRunner.class)
public class NewFormTest {
    @Test
    public void newFormIsFilledSignedAndFinalized() throws Exception {
        Activity newForms = tapTile(formsMenu(), "START NEW FORM");
        assertTrue(texts(newForms).contains("DAILY YARD CHECK"));
        ActivityForm form = (ActivityForm) openRow(newForms, "DAILY YARD CHECK");

        tap(form, R.id.next_button);
        assertEquals("required items left empty keep the section", 0, form.formState.sectionIndex);
        type(form, "GUARD ON DUTY", "YES, SAM");
        check(form, "YES");
        check(form, "NORTH");
        tap(form, R.id.next_button);
        assertEquals("PICTURE IS REQUIRED FOR GATE CHECK MODULE", ShadowToast.getTextOfLatestToast());
        photo(form, true);
        fix(form, 44.97, -93.26);
        tap(form, R.id.next_button);
        assertEquals(1, form.formState.sectionIndex);
        tap(form, R.id.previous_button);
        assertEquals("PREVIOUS goes back", 0, form.formState.sectionIndex);
        tap(form, R.id.next_button);
        assertEquals("its answers were kept", 1, form.formState.sectionIndex);

        tap(form, R.id.add_button);
        // the first ROW opened again, the page shown anew, then the second ROW opened: one stays open
        java.util.List<app.form.view.ModuleSectionView> rows = form.formState.sectionModules.get(1);
        rows.get(0).findViewById(R.id.moduleNameText).performClick();
        tap(form, R.id.previous_button);
        tap(form, R.id.next_button);
        rows.get(1).findViewById(R.id.moduleNameText).performClick();
        assertFalse(rows.get(0).expanded);
        select(form, "ROW", "B");
        java.util.List<android.widget.SeekBar> sliders = views(form, android.widget.SeekBar.class);
        sliders.get(sliders.size() - 1).setProgress(60);
        type(form, "REMARKS", "ROW B FULL");
        fix(form, 44.98, -93.27);
        tap(form, R.id.next_button);
        tap(form, R.id.next_button);
        assertEquals("the supervisor's signature is required", 2, form.formState.sectionIndex);
        sign(form);
        fix(form, 44.99, -93.28);
        tap(form, R.id.next_button);

        tap(form, R.id.finalize_button);
        assertEquals("A SIGNATURE IS REQUIRED", ShadowToast.getTextOfLatestToast());
        form.sectionList.scrollToPosition(form.listAdapter.getItemCount() - 1);
        testsupport.Tablet.idle();
        sign(form);
        tap(form, R.id.finalize_button);
        assertEquals(ActivityFormsMenu.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        String done = one("select form_json from form_completed where form_name = 'DAILY YARD CHECK' and form_completed_by_id = 101");
        assertTrue(done, done.contains("\"ITEM_VALUE\":\"YES, SAM\"") && done.contains("\"ITEM_VALUE\":\"ROW B FULL\""));
        String posted = one("select form_json from post_form");
        assertTrue(posted, posted.contains("\"ITEM_VALUE\":\"NORTH\"") && posted.contains("\"VEHICLE_ID\":\"201\"")
                && posted.contains("\"LATITUDE\":44.98") && posted.contains("\"ITEM_VALUE\":\"60\""));
        assertEquals("photo and supervisor's signature", 2, count("post_pictures"));
        assertEquals(1, count("post_signature"));
        assertEquals(3, count("form_gps"));
        assertEquals("the draft is gone", 0, count("form_edit"));
    }
}
