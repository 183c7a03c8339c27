/*
 * Reports whether the device offers CDMA, GSM or SIP telephony, read through TelephonyManager from
 * the application instance. A missing manager or any other phone type, such as PHONE_TYPE_NONE,
 * gives false.
 */
package com.mivolix.android.transitcheck.support;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivolix.android.transitcheck.AppReve;

public class PhoneUtils {

    public static boolean isPhone() {
        return checkPhoneType();
    }

    private static boolean checkPhoneType() {
        boolean isPhone = false;
        TelephonyManager manager = (TelephonyManager) AppReve
            .getInstance2().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_SIP:
                    isPhone = true;
                break;
            }
        }
        return isPhone;
    }

}
