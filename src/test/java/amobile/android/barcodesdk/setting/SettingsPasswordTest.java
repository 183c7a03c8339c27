package amobile.android.barcodesdk.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import amobile.android.barcodesdk.ScannerTestBase;
import amobile.android.barcodesdk.ui.FlyScanButtonActivity;
import amobile.android.barcodesdk.ui.R;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import testsupport.AppTestRunner;

/** The settings open only with the management password, and keep what is chosen there. */
@RunWith(AppTestRunner.class)
public class SettingsPasswordTest extends ScannerTestBase {
    private void enter(String password) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpensTheSettings() throws Exception {
        ShadowBuild.setManufacturer("AMOBILE");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("management_password", "4711").commit();
        FlyScanButtonActivity fly = Robolectric.buildActivity(FlyScanButtonActivity.class,
                new Intent("action_setting")).setup().get();
        enter("1234");
        assertNull(shadowOf(fly).getNextStartedActivity());
        assertEquals(app.getString(R.string.password_dialog_title_retry),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        enter("4711");
        Intent next = shadowOf(fly).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference outputBy = (ListPreference) screen.findPreference("setting_output_by");
        assertEquals(outputBy.getEntries()[1], outputBy.getSummary()); // what the scan service uses unset
        TestPreferences.click(screen, outputBy);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.getListView().performItemClick(null, 2, 2);
        list.dismiss(); // the row click posts this to the dialog's window, which Robolectric never attaches
        idle();
        assertEquals(2, SettingPreference.sGetInt(app, "setting_output_by", -1));
        assertEquals(outputBy.getEntries()[2], outputBy.getSummary());

        EditTextPreference ip = (EditTextPreference) screen.findPreference("setting_barcode_network_multicast_ipaddr");
        assertEquals("232.0.0.1", ip.getText());
        TestPreferences.click(screen, screen.findPreference("setting_barcode_network_multicast"));
        TestPreferences.click(screen, ip);
        EditText field = ip.getEditText();
        field.setText("");
        for (char c : "239.10.20.300x".toCharArray()) field.append(String.valueOf(c));
        assertEquals("239.10.20.30", field.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("239.10.20.30", SettingPreference.sGetString(app, "setting_barcode_network_multicast_ipaddr", ""));
    }
}
