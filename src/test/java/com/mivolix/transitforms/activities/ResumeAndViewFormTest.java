package com.mivolix.transitforms.activities;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.mivolix.android.safefleet.R;

import app.form.view.ImageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;
import testsupport.Tablet;

/** A draft saved on leaving is resumed from FORMS IN PROGRESS and finished; the completed form opens read-only. */
@RunWith(AppTestRunner.class)
public class ResumeAndViewFormTest {
    @Test
    public void draftIsResumedFinishedAndViewed() throws Exception {
        Activity menu = formsMenu();
        ActivityForm form = (ActivityForm) openRow(tapTile(menu, "START NEW FORM"), "DAILY YARD CHECK");
        type(form, "GUARD ON DUTY", "NIGHT GUARD");
        check(form, "NO");
        photo(form, false);
        form.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals(1, count("form_edit"));

        form = (ActivityForm) openRow(tapTile(menu, "FORMS IN PROGRESS"), "DAILY YARD CHECK");
        assertEquals("NIGHT GUARD", views(form, EditText.class).get(0).getText().toString());
        assertEquals("the gallery photo is back", 1,
                views(form, ImageItemView.class).stream().filter(v -> v.getVisibility() == View.VISIBLE).count());
        tap(form, R.id.next_button);
        tap(form, R.id.next_button);
        sign(form);
        tap(form, R.id.next_button);
        form.sectionList.scrollToPosition(form.listAdapter.getItemCount() - 1);
        Tablet.idle();
        sign(form);
        tap(form, R.id.finalize_button);
        assertEquals(0, count("form_edit"));
        assertEquals(1, count("form_completed"));

        Activity completed = openRow(tapTile(menu, "COMPLETED FORMS"), "DAILY YARD CHECK");
        assertEquals(ActivityCompletedForm.class, completed.getClass());
        assertTrue(texts(completed).toString(), texts(completed).containsAll(java.util.Arrays.asList("GUARD ON DUTY", "NIGHT GUARD")));
        assertTrue(views(completed, EditText.class).isEmpty());
    }
}
