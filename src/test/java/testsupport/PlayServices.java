package testsupport;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A tablet with Google Play services installed (Robolectric's device has none): use with
 * @Config(shadows = PlayServices.class) (robolectric.properties instruments com.google.android.gms.common).
 */
@Implements(GooglePlayServicesUtilLight.class)
public class PlayServices {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
