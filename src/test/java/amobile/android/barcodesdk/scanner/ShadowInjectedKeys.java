package amobile.android.barcodesdk.scanner;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/** The device's input injection (Instrumentation.sendKeySync ends here): keeps the injected keys. */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowInjectedKeys extends ShadowInputManagerGlobal {
    static final List<KeyEvent> KEYS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (event instanceof KeyEvent) KEYS.add((KeyEvent) event);
        return true;
    }

    /** The text the key presses type; a control key as ^ and its letter. */
    static String typed() {
        StringBuilder out = new StringBuilder();
        synchronized (KEYS) {
            for (KeyEvent k : KEYS) {
                if (k.getAction() != KeyEvent.ACTION_DOWN || k.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT) continue;
                if (k.isCtrlPressed()) out.append('^');
                out.append((char) k.getUnicodeChar(k.isCtrlPressed() ? 0 : k.getMetaState()));
            }
        }
        return out.toString();
    }
}
