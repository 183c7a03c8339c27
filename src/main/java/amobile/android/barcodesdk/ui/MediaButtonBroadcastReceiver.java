/*
 * Turns a media-button release into a scan by asking the running DummyService instance to start
 * scanning; it does nothing when no instance exists.
 */
package amobile.android.barcodesdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonBroadcastReceiver extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the release counts, so one press sends one command instead of two.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Log.d("MediaButton", "onReceive");
            DummyService service = DummyService.sGetInstance();
            if (service != null) {
                service.SendCommand("startScan");
            }
        }
    }
}
