package app.dialog;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.transitforms.activities.ActivityForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestRunner;

/** The rules the form wizard rests on: required items and the module options (1 required, 2 more allowed, 3 picture). */
@RunWith(AppTestRunner.class)
public class FormRulesTest {
    static final String YES = "[{\"ITEM_OPTION_CODE\":1,\"ITEM_OPTION_VALUE\":\"YES\"}]";

    static String item(int id, int type, String label, String options, String... choices) {
        StringBuilder s = new StringBuilder("{\"ITEM_ID\":" + id + ",\"ITEM_TYPE_CODE\":" + type + ",\"ITEM_LABEL\":\"" + label
                + "\",\"ITEM_OPTIONS\":" + options + ",\"ITEM_SELECTIONS\":[");
        for (int i = 0; i < choices.length; i++) {
            s.append(i > 0 ? "," : "").append("{\"ITEM_SELECTION_VALUE\":\"").append(choices[i]).append("\"}");
        }
        return s.append("]}").toString();
    }

    static String section(int id, String name, String options, String... items) {
        return "{\"SECTION_ID\":" + id + ",\"SECTION_SEQ\":" + id + ",\"SECTION_NAME\":\"" + name + "\",\"MODULES\":[{\"MODULE_ID\":" + id
                + ",\"MODULE_NAME\":\"" + name + "\",\"MODULE_OPTIONS\":" + options + ",\"ITEMS\":[" + String.join(",", items) + "]}]}";
    }

    static String options(String one, String two, String three) {
        return "[{\"MODULE_OPTION_CODE\":1,\"MODULE_OPTION_VALUE\":\"" + one + "\"},{\"MODULE_OPTION_CODE\":2,\"MODULE_OPTION_VALUE\":\""
                + two + "\"},{\"MODULE_OPTION_CODE\":3,\"MODULE_OPTION_VALUE\":\"" + three + "\"}]";
    }

    public static ActivityForm open(String... sections) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityForm.class)
                .putExtra("extra_template_json", "{\"TEMPLATE_NAME\":\"RULES\",\"SECTIONS\":[" + String.join(",", sections) + "]}")
                .putExtra("extra_form_id", 9);
        return Robolectric.buildActivity(ActivityForm.class, intent).setup().get();
    }

    static CharSequence error(ActivityForm form, String label) {
        for (TextView t : views(form, TextView.class)) {
            if (label.equals(t.getText().toString())) {
                return t.getError();
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void requiredItemsKeepTheSectionUntilAnswered() {
        ActivityForm form = open(section(1, "CHECKS", options("YES", "NO", "NO"),
                item(1, 1, "NAME", YES), item(2, 5, "LOCKED", YES, "YES", "NO"), item(3, 4, "SIDES", YES, "LEFT", "RIGHT"),
                item(4, 6, "LEVEL", YES), item(5, 7, "WITNESS", YES), item(6, 1, "NOTES", "[]"), item(7, 4, "EXTRAS", "[]", "TOW")),
                section(2, "END", options("NO", "NO", "NO"), item(8, 1, "MORE", "[]")));
        tap(form, R.id.next_button);
        assertEquals(0, form.formState.sectionIndex);
        for (String label : new String[]{"LOCKED", "SIDES", "LEVEL", "WITNESS"}) {
            assertNotNull(label, error(form, label));
        }
        assertNull("optional", error(form, "EXTRAS"));

        type(form, "NAME", "   ");
        check(form, "NO");
        check(form, "RIGHT");
        ((android.widget.SeekBar) form.findViewById(R.id.SLIDER)).setProgress(40);
        tap(form, R.id.next_button);
        assertEquals("blank text and the missing signature still hold it", 0, form.formState.sectionIndex);
        type(form, "NAME", "PAT");
        sign(form);
        tap(form, R.id.next_button);
        assertEquals(1, form.formState.sectionIndex);
        assertEquals("an optional section without modules passes", 0, form.formState.getModuleCount());
    }

    @Test
    public void moduleOptionsGovernAddingCopyingPicturesAndRemoving() {
        ActivityForm form = open(section(1, "GATE", options("YES", "NO", "YES"), item(1, 1, "NOTE", "[]")),
                section(2, "ROWS", options("NO", "NO", "NO"), item(2, 1, "ROW", "[]")));
        assertEquals("a required module is there from the start", 1, form.formState.getModuleCount());
        tap(form, R.id.add_button);
        assertEquals("code 2 NO: no second module", 1, form.formState.getModuleCount());
        assertEquals(form.getString(R.string.savedMessage), shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        touch(iconTagged(form, "COPY"));
        assertEquals(form.getString(R.string.savedMessage), shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        touch(iconTagged(form, "DELETE"));
        assertEquals("the only module of a required section is reset, not removed",
                form.getString(R.string.retryMessage), shownMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);

        tap(form, R.id.next_button);
        assertEquals("code 3 YES: a picture is required", "PICTURE IS REQUIRED FOR GATE MODULE", ShadowToast.getTextOfLatestToast());
        assertEquals(0, form.formState.sectionIndex);
    }

    static View iconTagged(ActivityForm form, String tag) {
        for (View v : views(form, View.class)) {
            if (tag.equals(v.getTag())) {
                return v;
            }
        }
        throw new AssertionError(tag);
    }

    static String shownMessage() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getMessage().toString();
    }
}
