package com.mivolix.android.transitcheck.activities;

/**
 * Local broadcast actions of the app's own services.
 */
public class TransitActions {

    /**
     * Action of the detected-activity updates DetectedActivitiesIntentService broadcasts.
     */
    public static String activityUpdateAction() {
        return "com.mivolix.android.transitcheck.ACTIVITY_UPDATE";
    }
}
