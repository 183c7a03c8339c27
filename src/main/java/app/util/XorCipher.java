package app.util;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.util.Base64;

import app.core.TransitCheckApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class XorCipher {
    private static final String TAG = "v";
    @SuppressLint({"HardwareIds"})
    private static final String androidId = Settings.Secure.getString(TransitCheckApplication.getInstance().getApplicationContext().getContentResolver(), "android_id");

    private static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    private static String base64Encode(byte[] data) {
        return new String(Base64.encode(data, Base64.NO_WRAP));
    }

    public static String encrypt(String text) {
        // Android IDs shorter than 16 characters fall back to the default key
        String key = androidId.length() < 16 ? "XOR_KEY_PLACEHOLDER" : androidId;
        // String.getBytes() and new String(byte[]) use the platform default charset on both sides,
        // so the bytes round-trip as long as encoding and decoding run on the same platform.
        return base64Encode(xorBytes(text.getBytes(), key.getBytes()));
    }

    public static String encryptWithDefaultKey(String text) {
        return base64Encode(xorBytes(text.getBytes(), "XOR_KEY_PLACEHOLDER".getBytes()));
    }

    public static String decrypt(String text) {
        String key = androidId.length() < 16 ? "XOR_KEY_PLACEHOLDER" : androidId;
        return new String(xorBytes(base64Decode(text), key.getBytes()));
    }

    public static String decryptWithOldKey(String text) {
        // Failures such as malformed Base64 are reported to Crashlytics and return an empty string
        // instead of throwing.
        try {
            return new String(xorBytes(base64Decode(text), "XOR_KEY_PLACEHOLDER".getBytes()));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG + " unmashWithOldKey", e.getMessage());
            return "";
        }
    }

    private static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats by index modulo its length. For example, with a 16-byte key, data
            // byte 17 (index 16) is XOR-ed with key byte 0. Applying the same key twice restores
            // the input, which is why encrypting and decrypting share this method.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }
}
