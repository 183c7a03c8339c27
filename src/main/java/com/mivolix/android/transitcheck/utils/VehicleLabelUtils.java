package com.mivolix.android.transitcheck.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.inspection.Vehicle;

import app.util.Logger;

public class VehicleLabelUtils {

    private static final String TAG = "l";

    /**
     * Returns an empty string for a null vehicle, a negative id or any failure. Year 2019, make
     * "Make", model "Model", unit "42" give "2019 Make Model - 42". A null part shows as the text
     * "null".
     */
    public static String buildYmmLabel(Vehicle pVehicle) {

        String retVal = "";

        try {
            // [01] Check if Vehicle is Valid and Vehicle ID is > -1
            if (pVehicle != null && pVehicle.getVehicleId() > -1) {

                // [02] Build Vehicle Year, Make, Model Label
                Integer year = pVehicle.getModelYear();
                String make = pVehicle.getMakeName();
                String model = pVehicle.getModelName();
                String unitNo = pVehicle.getAssetNumber();
                retVal = year + " " + make + " " + model + " - " + unitNo;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " getYMM", ex.getMessage());
        }
        return retVal;
    }
}
