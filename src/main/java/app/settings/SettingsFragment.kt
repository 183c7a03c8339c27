/*
 * Shows the settings screen from a preference resource and handles clicks on it. Clicks on three
 * switch preferences pass the switch's current checked state to the shared AppSettings instance,
 * and one preference opens the log list activity. After five clicks on the PIN prompt preference,
 * a PromptDialog appears with this fragment as its listener. The dialog reports back through
 * onSubmit, which swaps the whole screen for the unlocked preference resource when the input
 * matches, or shows a toast if it does not. The click counter is the only state kept between
 * clicks.
 */
package app.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.mivolix.core.activity.ActivityLogList
import com.mivolix.core.ui.e.PromptDialog
import app.settings2.AppSettings
import com.mivolix.android.safefleet.R

class SettingsFragment() : PreferenceFragmentCompat(), PromptDialog.PromptListener {
    /**
     * Counts clicks on the PIN prompt preference and is reset to zero each time it reaches 5, so
     * clicks 5, 10 and 15 each open the dialog. It lives only in this fragment instance, so a new
     * instance starts counting again from zero.
     */
    private var settingsClickCount: Int = 0

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    override fun onSubmit(data: String) {
        // The input must match the PIN exactly to unlock. On success the
        // whole screen is replaced with the unlocked preference set.
        if (data == "5732") {
            setPreferencesFromResource(R.xml.unlocked_preferences, null)
        } else {
            // A wrong entry leaves the current screen as it is, and the counter was already reset,
            // so five more clicks are needed to try again.
            Toast.makeText(activity, "Invalid PIN", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onConfirm(data: String, v: View) {}
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference?.key
        when(key) {
            context?.getString(R.string.firstSwitchKey) -> {
                // Each switch branch casts the clicked preference, so the preference under these
                // keys must be a SwitchPreferenceCompat or the cast throws.
                preference as SwitchPreferenceCompat
                AppSettings.getInstanceLazy().value.onPreferenceChanged(preference, preference.isChecked)
            }
            context?.getString(R.string.secondSwitchKey) -> {
                preference as SwitchPreferenceCompat
                AppSettings.getInstanceLazy().value.onPreferenceChanged(preference, preference.isChecked)
            }
            context?.getString(R.string.thirdSwitchKey) -> {
                preference as SwitchPreferenceCompat
                AppSettings.getInstanceLazy().value.onPreferenceChanged(preference, preference.isChecked)
            }
        }

        // Installs a change listener on whichever preference was clicked, replacing any earlier
        // one. It forwards the new value to AppSettings only for the listened preference key, and
        // returns true so every change is accepted and stored.
        preference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { p, newValue ->
                when (p?.key) {
                    context?.getString(R.string.listenedPreferenceKey) -> {
                        AppSettings.getInstanceLazy().value.onPreferenceChanged(p, newValue)
                    }
                }
                true
            }

        when (key) {
            getString(R.string.logListKey) -> {
                val loggingActivityIntent = Intent(activity, ActivityLogList::class.java)
                startActivity(loggingActivityIntent)
            }
            getString(R.string.pinPromptKey) -> {
                // Example: with the counter at 4, the fifth click makes it 5, resets it to 0 and
                // shows the dialog, while clicks 1 to 4 do nothing visible.
                settingsClickCount++

                // Every fifth click asks for the PIN that unlocks further settings
                if (settingsClickCount == 5) {
                    settingsClickCount = 0
                    val getPin =
                        PromptDialog(this, activity, "PIN Required", "Enter pin", "OK", "CANCEL")
                    getPin.show()
                }
            }
        }

        // The base class still handles the clicked preference's own fragment or intent, and its
        // result is what the caller receives.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
