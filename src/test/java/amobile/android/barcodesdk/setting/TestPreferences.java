package amobile.android.barcodesdk.setting;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

/** Taps a row of a preference screen, as the user does in its list. */
public final class TestPreferences {
    private TestPreferences() {
    }

    public static void click(PreferenceFragment fragment, Preference preference) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                screen.onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
