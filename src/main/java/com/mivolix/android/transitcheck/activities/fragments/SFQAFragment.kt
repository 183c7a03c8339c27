/*
 * Collects whether an item needs replacement, a serial number and a note on a screen hosted by
 * ActivitySFQAExtra. onCreateView prefills the text fields and the YES/NO choice from the
 * activity, builds the two option buttons in code and adds them to a RadioGroup from the layout.
 * Continue trims the serial number and the note, returns the choice and the serial number as a
 * JSON string plus the note in a RESULT_OK intent, and finishes the activity.
 */
package com.mivolix.android.transitcheck.activities.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import app.util.Logger
import com.mivolix.android.safefleet.R
import com.mivolix.android.transitcheck.activities.ActivitySFQAExtra
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton
import org.json.JSONException
import org.json.JSONObject

class SFQAFragment : Fragment() {
    /**
     * Holds "YES", "NO" or the empty string when neither is chosen, and continue sends whichever
     * value is current.
     */
    private var requireReplacement = ""
    /**
     * Uses the same fallback as in PostRepairFragment: the given view, then the focused view, then
     * a new View supplies the window token.
     */
    private fun hideKeyboard5(view: View?) {
        val imm = activity
            ?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        val tempView = view ?: activity
            ?.currentFocus ?: View(activity)
        if (imm != null) {
            imm.hideSoftInputFromWindow(tempView.windowToken, 0)
        } else {
            Logger.logError(PostRepairFragment.TAG, "Unable to get input method manager in hideKeyboard()")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sfqa_2, container, false)
        val requireReplacementRadioGroup = view.findViewById<RadioGroup>(
            R.id.requireReplacement
        )!!
        val etNote = view.findViewById<EditText>(R.id.et_note)!!
        val etSerialNumber = view.findViewById<EditText>(R.id.et_serialNumber)!!
        val continueBtn = view.findViewById<Button>(R.id.btn_insp_continue)!!
        // The casts require ActivitySFQAExtra as host, and any other host throws
        // ClassCastException.
        etSerialNumber.setText((activity as ActivitySFQAExtra)
            .serialNumber)
        etNote.setText((activity as ActivitySFQAExtra)
            .note)
        val radioButton2 = CustomRadioButton(context, false)
        val radioButton3 = CustomRadioButton(context, false)
        // Each listener checks its own button and unchecks the other, which keeps the pair
        // mutually exclusive by hand.
        radioButton2.setOnClickListener {
            requireReplacement = "YES"
            radioButton2.isChecked = true
            radioButton3.isChecked = false
        }
        radioButton2.setText("YES")
        radioButton3.setOnClickListener {
            requireReplacement = "NO"
            radioButton2.isChecked = false
            radioButton3.isChecked = true
        }
        radioButton3.setText("NO")
        // Only an exact "YES" or "NO" from the activity preselects a button, and anything else
        // leaves both unchecked.
        if ((activity as ActivitySFQAExtra).requireReplacement == "YES") {
            radioButton2.isChecked = true
            requireReplacement = "YES"
        } else if ((activity as ActivitySFQAExtra).requireReplacement == "NO") {
            radioButton3.isChecked = true
            requireReplacement = "NO"
        }
        requireReplacementRadioGroup.addView(radioButton2)
        requireReplacementRadioGroup.addView(radioButton3)
        continueBtn.setOnClickListener {
            hideKeyboard5(it)
            try {
                val optionalMetaData = JSONObject()
                optionalMetaData.put("REQUIRE_REPLACEMENT", requireReplacement)
                // Trimming means "  SN-7 " is sent as "SN-7", giving for example
                // {"REQUIRE_REPLACEMENT":"NO","SERIAL_NUMBER":"SN-7"}.
                val serialNumber = etSerialNumber.text.toString().trim()
                optionalMetaData.put("SERIAL_NUMBER", serialNumber)
                val bundle = Bundle()
                bundle.putString("ITEM_OPTIONAL_DATA", optionalMetaData.toString())
                val note = etNote.text.toString().trim()
                bundle.putString("NOTE", note)
                val returnIntent = Intent()
                returnIntent.putExtras(bundle)
                activity?.setResult(Activity.RESULT_OK, returnIntent)
                activity?.finish()
            } catch (e: JSONException) {
                // As in the repair screen, a JSON error finishes the activity without setting a
                // result.
                Logger.logFatal(TAG, e.message)
                activity?.finish()
            }
        }
        return view
    }

    companion object {
        val TAG = SFQAFragment::class.simpleName
    }
}
