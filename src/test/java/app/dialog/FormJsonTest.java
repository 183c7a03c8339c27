package app.dialog;

import static app.dialog.FormRulesTest.*;
import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import com.mivolix.android.safefleet.R;
import com.mivolix.transitforms.activities.ActivityForm;

import app.data.forms.FormTemplate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.AppTestRunner;

/** The form's JSON: the draft keeps every answer with its item's options and reloads into the same views; the post lists values. */
@RunWith(AppTestRunner.class)
public class FormJsonTest {
    @Test
    public void draftAndPostJsonCarryTheAnswers() throws Exception {
        String checks = section(1, "CHECKS", options("YES", "NO", "NO"), item(1, 1, "NAME", YES),
                item(2, 5, "LOCKED", "[]", "YES", "NO"), item(3, 4, "SIDES", "[]", "LEFT", "RIGHT", "REAR"), item(4, 6, "LEVEL", "[]"));
        new FormTemplate(db(), 9, "RULES", "", "{}", "0", 1).store();
        ActivityForm form = open(checks);
        type(form, "NAME", "PAT");
        check(form, "NO");
        check(form, "LEFT");
        check(form, "RIGHT");
        ((SeekBar) form.findViewById(R.id.SLIDER)).setProgress(40);
        form.formState.submitForm();

        String draft = one("select form_json from form_edit where template_id = 9");
        JSONObject section = new JSONObject(draft).getJSONArray("SECTIONS").getJSONObject(0);
        assertEquals(0, section.getInt("SECTION_SEQ"));
        JSONObject module = section.getJSONArray("MODULES").getJSONObject(0);
        assertEquals(form.formState.sectionModules.get(0).get(0).getmDeviceModuleId().longValue(), module.getLong("DEV_MODULE_ID"));
        JSONArray items = module.getJSONArray("ITEMS");
        assertEquals("PAT", items.getJSONObject(0).getString("ITEM_VALUE"));
        assertEquals("YES", items.getJSONObject(0).getJSONArray("ITEM_OPTIONS").getJSONObject(0).getString("ITEM_OPTION_VALUE"));
        assertTrue(items.getJSONObject(1).getJSONArray("ITEM_SELECTIONS").getJSONObject(1).getBoolean("IS_SELECTED"));
        assertEquals("40", items.getJSONObject(3).getString("ITEM_VALUE"));

        Intent resume = new Intent(form.getIntent()).putExtra("extra_resume_session", true).putExtra("extra_form_date", draft)
                .putExtra("extra_edit_id", form.formSettings.getId());
        ActivityForm again = Robolectric.buildActivity(ActivityForm.class, resume).setup().get();
        assertEquals("PAT", views(again, EditText.class).get(0).getText().toString());
        StringBuilder checked = new StringBuilder();
        for (CompoundButton b : views(again, CompoundButton.class)) {
            checked.append(b.isChecked() ? b.getText() + " " : "");
        }
        assertEquals("NO LEFT RIGHT ", checked.toString());
        assertEquals(40, ((SeekBar) again.findViewById(R.id.SLIDER)).getProgress());

        again.formState.saveToDatabase();
        JSONArray posted = new JSONObject(one("select form_json from post_form")).getJSONArray("SECTIONS").getJSONObject(0)
                .getJSONArray("MODULES").getJSONObject(0).getJSONArray("MODULE_ITEMS");
        assertEquals("[{\"ITEM_ID\":1,\"ITEM_VALUE\":\"PAT\"},{\"ITEM_ID\":2,\"ITEM_VALUE\":\"NO\"},{\"ITEM_ID\":3,\"ITEM_VALUE\":\"LEFT\"},"
                + "{\"ITEM_ID\":3,\"ITEM_VALUE\":\"RIGHT\"},{\"ITEM_ID\":4,\"ITEM_VALUE\":\"40\"}]", posted.toString());
    }
}
