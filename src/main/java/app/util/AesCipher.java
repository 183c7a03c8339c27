/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and returns them as hex text, using
 * keys built directly from text. At construction, initCipher captures the current time. It builds
 * an inner key from a fixed prefix plus that time and an outer key from a fixed seed, and stores
 * the time, encrypted under the outer key, as the session token. encryptString encrypts with the
 * inner key. decryptNested reverses this by decrypting a token to get its time back, rebuilding
 * that time's key and decrypting the text with it. Calls on one instance must not overlap, because
 * each one reinitialises the single shared Cipher.
 */
package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String TAG = "b";


    /**
     * Hex text of the construction time encrypted under outerKey; handed out by getToken so that
     * decryptNested can rebuild innerKey from it later.
     */
    private String sessionToken;
    private SecretKey outerKey;
    private SecretKey innerKey;
    private Cipher cipher;

    /**
     * IV used by every encrypt and decrypt on this instance; the protected constructor replaces it
     * before initCipher runs, so the session token is also produced under the replacement.
     */
    IvParameterSpec iv = new IvParameterSpec(new byte[] {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00 });


    public AesCipher() throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        initCipher();
    }

    /**
     * With null a fresh random IV is drawn, otherwise the hex text is decoded into the IV; either
     * way the IV must be in place before initCipher, because initCipher already encrypts the
     * session token with it.
     */
    protected AesCipher(String ivString) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        if (ivString == null) {
            iv = IvFactory.create();
        } else {
            iv = new IvParameterSpec(HexCodec.decode(ivString));
        }
        initCipher();
    }

    /**
     * Hex-decodes value and decrypts it under key with the instance IV; the plaintext bytes become
     * a String through the platform default charset, not explicitly UTF-8.
     */
    private String decrypt(SecretKey key, String value) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException
    {
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return new String(cipher.doFinal(HexCodec.decode(value)));
    }

    /**
     * Encrypts the UTF-8 bytes of value; PKCS5 padding always adds at least one byte, so the
     * 16-character ASCII timestamp pads to 32 bytes of ciphertext, and even an empty value yields
     * one 16-byte block.
     */
    private String encrypt(SecretKey key, String value) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException
    {
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

        return new String(HexCodec.encode(encBytes));
    }


    private String getPrefix() { return StringDecoder.decode("7f7b2b4c7a1b131e366901425e0a5640"); }

    /**
     * toKey uses the UTF-8 bytes of this combined text as raw key material, so its byte length
     * must be a valid AES key size or cipher.init throws InvalidKeyException.
     */
    private String withPrefix(String value) {
        return getPrefix() + value;
    }



    // yyyy-MM-ddHHmmss, 16 chars
    private String timestamp() {
        // Formats in the default time zone; Locale.US keeps the digits ASCII, so the key text
        // built from this has a byte length that does not vary with the device locale.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-ddHHmmss", Locale.US);
        return dateFormat.format(cal.getTime());
    }


    private String getKeySeed() { return StringDecoder.decode("7f7b1b5b58070417630b3d4f54125640"); }

    /**
     * No hashing or stretching is applied, so the key length equals the text's byte length.
     */
    private SecretKey toKey(String value) {
        byte[] passBytes = value.getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(passBytes, "AES/CBC/PKCS5Padding");
    }


    private void initCipher() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        // innerKey and sessionToken are derived from the same timestamp, which is what lets
        // decryptNested recover innerKey from the token alone.
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        String time = timestamp();
        innerKey = toKey(withPrefix(time));
        outerKey = toKey(getKeySeed());

        // An exception here propagates out of the constructor, so a constructed instance always
        // has a session token.
        sessionToken = encrypt(outerKey, time);
    }


    /**
     * Succeeds only when the token and the text were both produced under this instance's IV, since
     * both decrypt steps use it; a mismatched token or IV usually surfaces as BadPaddingException.
     */
    public String decryptNested(String token, String text) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException
    {
        // the token holds the timestamp from which the text's key was derived
        String timeKey = decrypt(outerKey, token);
        SecretKey timeInstanceKey = toKey(withPrefix(timeKey));

        return decrypt(timeInstanceKey, text);
    }


    /**
     * On any security failure the exception is recorded and logged and the empty string is
     * returned; because even an empty input encrypts to one padded block, an empty result always
     * means failure.
     */
    public String encryptString(String value){
        // Log-safe - omit value
        String encVal = "";
        try {
            encVal =  encrypt(innerKey, value);
        } catch (GeneralSecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
        return encVal;
    }

    /**
     * Fixed for the instance's lifetime, since only initCipher assigns it.
     */
    public String getToken() {
        return sessionToken;
    }
}
