/*
 * Forwards screen on and off broadcasts to DummyService by starting it with the state string under
 * screen_state.
 */
package amobile.android.barcodesdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenOnOffReceiver extends BroadcastReceiver {
	public static final String sc_stateKey = "screen_state";
	public static final String sc_state_on = "on";
	public static final String sc_state_off = "off";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action leaves the state empty, and the service is still started with that
		// empty value.
		String state = "";
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			state = sc_state_on;
			Log.d("ScreenOnOffReceiver", "On");
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			state = sc_state_off;
			Log.d("ScreenOnOffReceiver", "Off");
		}

		Intent sIntent = new Intent(context, DummyService.class);
		sIntent.putExtra(sc_stateKey, state);
		context.startService(sIntent);
	}
}
