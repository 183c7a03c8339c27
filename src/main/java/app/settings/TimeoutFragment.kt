/*
 * Builds the inactivity timeout screen. It inflates the layout, sets the progress view's text to
 * the app's label in upper case followed by a timed-out message, and wires the return button to
 * the hosting ActivityTimeout's returnToMain. getAppLabel looks up the label of the app's own
 * package and falls back to "Unknown" when that lookup throws NameNotFoundException.
 */
package app.settings

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.mivolix.core.activity.ActivityTimeout
import com.mivolix.core.ui.TCProgressView
import com.mivolix.android.safefleet.R
import java.util.Locale

class TimeoutFragment : Fragment() {

    fun getAppLabel(context: Context): String {
        val pm = context.packageManager
        var ai: ApplicationInfo? = null
        try {
            ai = pm.getApplicationInfo(context.applicationInfo.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return (if (ai != null) pm.getApplicationLabel(ai) else "Unknown") as String
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_timeout, container, false)

        root.findViewById<TCProgressView>(R.id.timeoutProgress)?.let {
            // With no attached activity, text stays null and the progress view receives null
            // instead of a message.
            var text = activity?.let { getAppLabel(it) }
            text = text?.uppercase(Locale.ROOT)
            if (text != null) text += " TIMED OUT\nDUE TO INACTIVITY"
            it.setProgressText(text)
        }

        root.findViewById<Button>(R.id.returnButton)!!.setOnClickListener {
            // This cast requires the fragment to be hosted by ActivityTimeout; any other host
            // throws here on click.
            val activity = (activity as ActivityTimeout)
            activity.returnToMain()
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
