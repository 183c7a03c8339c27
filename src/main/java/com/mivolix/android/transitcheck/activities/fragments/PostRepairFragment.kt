/*
 * Collects post-repair details on a screen hosted by ActivityPostRepair: a repair type, a warranty
 * status, an RMA number and a free-text note. onCreateView reads the activity's current values to
 * prefill the fields, builds the option buttons in code and adds them to two RadioGroups from the
 * layout. The chosen options live in this fragment's two string fields, which the button click
 * listeners update. Pressing continue packs those fields and the RMA text into a JSON string,
 * returns it with the note in a RESULT_OK intent and finishes the host activity.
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
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.Logger
import com.mivolix.android.safefleet.R
import com.mivolix.android.transitcheck.activities.ActivityPostRepair
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton
import org.json.JSONException
import org.json.JSONObject

class PostRepairFragment : Fragment() {
    /**
     * Holds "REPAIR", "REPLACEMENT" or the empty string when nothing is chosen, and continue sends
     * the empty string in that case.
     */
    private var repairType = ""
    private var warrantyStatus = ""
    /**
     * Hides the soft keyboard using the given view's window token, falling back to the activity's
     * focused view and then to a new View when the argument is null.
     */
    private fun hideKeyboard4(view: View?) {
        val imm = activity
            ?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        val tempView = view ?: activity
            ?.currentFocus ?: View(activity)
        // With no host activity the manager lookup yields null, so the failure is only logged.
        if (imm != null) {
            imm.hideSoftInputFromWindow(tempView.windowToken, 0)
        } else {
            Logger.logError(TAG, "Unable to get input method manager in hideKeyboard()")
        }
    }

    /**
     * Every cast of activity here assumes the host is ActivityPostRepair, and any other host
     * throws ClassCastException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_post_repair_2, container, false)
        val modelLayoutRadioGroup = view.findViewById<RadioGroup>(R.id.repair_or_warranty_group)!!
        val warrantyStatusRadioGroup = view.findViewById<RadioGroup>(R.id.warranty_status_group)!!
        val header2 = view.findViewById<TextView>(R.id.tv_warranty_status_header)
        val header3 = view.findViewById<TextView>(R.id.tv_rma_number_header)
        val continueBtn = view.findViewById<Button>(R.id.btn_post_repair_continue)!!
        val etNote = view.findViewById<EditText>(R.id.et_note)!!
        val etRMA = view.findViewById<EditText>(R.id.et_rmaNumber)!!
        etRMA.setText((activity as ActivityPostRepair)
            .rmaNumber)
        etNote.setText((activity as ActivityPostRepair)
            .note)
        // The options are built here, and each click listener unchecks its siblings itself, so
        // adding another option means updating every listener in its group.
        val radioButton2 = CustomRadioButton(context, false)
        val radioButton3 = CustomRadioButton(context, false)
        radioButton2.setOnClickListener {
            repairType = "REPAIR"
            radioButton3.isChecked = false
            radioButton2.isChecked = true
        }
        radioButton2.setText("REPAIR")
        radioButton3.setOnClickListener {
            repairType = "REPLACEMENT"
            radioButton2.isChecked = false
            radioButton3.isChecked = true
        }
        radioButton3.setText("REPLACEMENT")
        // Prefill only matches the exact strings this fragment writes, so any other stored value
        // leaves both buttons unchecked and repairType empty.
        if ((activity as ActivityPostRepair).repairType == "REPAIR") {
            radioButton2.isChecked = true
            repairType = "REPAIR"
        } else if ((activity as ActivityPostRepair).repairType == "REPLACEMENT") {
            radioButton3.isChecked = true
            repairType = "REPLACEMENT"
        }
        modelLayoutRadioGroup.addView(radioButton2)
        modelLayoutRadioGroup.addView(radioButton3)
        val radioButton4 = CustomRadioButton(context, false)
        val radioButton5 = CustomRadioButton(context, false)
        val radioButton6 = CustomRadioButton(context, false)
        radioButton4.setOnClickListener {
            warrantyStatus = "FULL WARRANTY"
            radioButton5.isChecked = false
            radioButton6.isChecked = false
            radioButton4.isChecked = true
        }
        radioButton4.setText("FULL WARRANTY")
        radioButton5.setOnClickListener {
            warrantyStatus = "LIMITED WARRANTY"
            radioButton4.isChecked = false
            radioButton6.isChecked = false
            radioButton5.isChecked = true
        }
        radioButton5.setText("LIMITED WARRANTY")
        radioButton6.setOnClickListener {
            warrantyStatus = "NO WARRANTY"
            radioButton4.isChecked = false
            radioButton5.isChecked = false
            radioButton6.isChecked = true
        }
        radioButton6.setText("NO WARRANTY")
        // Same prefill rule as the repair type: a stored "LIMITED WARRANTY" checks the second
        // button and sets warrantyStatus, while an unknown value leaves all three unchecked.
        if ((activity as ActivityPostRepair).warrantyStatus == "FULL WARRANTY") {
            warrantyStatus = "FULL WARRANTY"
            radioButton4.isChecked = true
        } else if ((activity as ActivityPostRepair)
                .warrantyStatus == "LIMITED WARRANTY") {
            warrantyStatus = "LIMITED WARRANTY"
            radioButton5.isChecked = true
        } else if ((activity as ActivityPostRepair).warrantyStatus == "NO WARRANTY") {
            warrantyStatus = "NO WARRANTY"
            radioButton6.isChecked = true
        }
        warrantyStatusRadioGroup.addView(radioButton4)
        warrantyStatusRadioGroup.addView(radioButton5)
        warrantyStatusRadioGroup.addView(radioButton6)
        // Example: with REPAIR, FULL WARRANTY and RMA text A1 chosen, ITEM_OPTIONAL_DATA becomes
        // {"REPAIR_TYPE":"REPAIR","WARRANTY_STATUS":"FULL WARRANTY","RMA_NUMBER":"A1"}, and NOTE
        // carries the note untrimmed.
        continueBtn.setOnClickListener {
            hideKeyboard4(it)
            try {
                val optionalMetaData = JSONObject()
                optionalMetaData.put("REPAIR_TYPE", repairType)
                optionalMetaData.put("WARRANTY_STATUS", warrantyStatus)
                optionalMetaData.put("RMA_NUMBER", etRMA.text)
                val note = etNote.text.toString()
                val bundle = Bundle()
                bundle.putString("ITEM_OPTIONAL_DATA", optionalMetaData.toString())
                bundle.putString("NOTE", note)
                val returnIntent = Intent()
                returnIntent.putExtras(bundle)
                // The result is set before finish so the caller receives RESULT_OK with these
                // extras.
                activity?.setResult(Activity.RESULT_OK, returnIntent)
                activity?.finish()
            } catch (e: JSONException) {
                // On a JSON error the activity still finishes but no result is set, so the caller
                // gets the activity's default result.
                Logger.logFatal(TAG, e.message)
                activity?.finish()
            }
        }
        return view
    }

    companion object {
        val TAG = PostRepairFragment::class.simpleName
    }
}
