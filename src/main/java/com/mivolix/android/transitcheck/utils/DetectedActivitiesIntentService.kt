package com.mivolix.android.transitcheck.utils

import android.app.IntentService
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.mivolix.android.transitcheck.activities.TransitActions

/**
 * IntentService that broadcasts detected activities locally.
 */
class DetectedActivitiesIntentService : IntentService(TAG.toString()) {
    /**
     * Receives incoming intents.
     */
    override fun onHandleIntent(intent: Intent?) {

        // Get the list of the probable activities associated with the current state of the
        // device. Each activity is associated with a confidence level.
        val result: ActivityRecognitionResult = ActivityRecognitionResult.extractResult(intent!!)!!
        // One broadcast is sent for each probable activity, so a single recognition result
        // produces several broadcasts, each with its own confidence.
        for (activity in result.getProbableActivities() as ArrayList<*>) {
            sendActivityUpdate(activity as DetectedActivity)
        }
    }

    private fun sendActivityUpdate(activity: DetectedActivity){
        val localIntent = Intent(TransitActions.activityUpdateAction())

        //Put the type of activity and a corresponding confidence level data
        localIntent.putExtra("type", activity.getType());
        // Receivers read the integer extras under the keys "type" and "confidence".
        localIntent.putExtra("confidence", activity.getConfidence());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }

    companion object {
        private val TAG = DetectedActivitiesIntentService::class
    }
}
