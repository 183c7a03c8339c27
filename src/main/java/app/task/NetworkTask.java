package app.task;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.IvCipher;
import app.util.Logger;

import net.jalvovia.HttpRequests;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A task that talks to the portal through net.jalvovia.HttpRequests, with the API headers built
 * from its IvCipher and ConfigStore. The cipher is built on the first run; a bundle with
 * REBUILD_VC true (recurring tasks) gets a fresh one on every run.
 */
public abstract class NetworkTask extends Task {
    private static final String TAG = "NetworkTask";

    private IvCipher cipher;

    public NetworkTask(Bundle bundle, int type) {
        super(bundle, type);
    }

    protected abstract void runNetworkTask();

    @Override
    public void runTask() {
        if (cipher == null || (bundle != null && bundle.getBoolean("REBUILD_VC", false))) {
            rebuildEncryptor();
        }
        runNetworkTask();
    }

    public void rebuildEncryptor() {
        try {
            cipher = new IvCipher();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, "Unable to build cipher: " + e.getMessage());
            cipher = null;
        }
    }

    private JSONObject toJson(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Logger.logWarning(TAG, "Invalid JSON response: " + e.getMessage());
            return null;
        }
    }

    public String fetchString(String url) {
        return HttpRequests.getString(url, cipher, store);
    }

    public JSONObject fetchJson(String url) {
        return toJson(fetchString(url));
    }

    /** Posts the JSON text as the form field json=..., returns the parsed reply or null. */
    public JSONObject postJson(String url, String json) {
        try {
            return toJson(HttpRequests.postForm(url, cipher, store, "json=" + URLEncoder.encode(json, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Logger.logFatal(TAG, "Unable to encode payload " + e.getMessage());
            return null;
        }
    }

    /** Uploads the file at the path as application/octet-stream, returns the parsed reply or null. */
    public JSONObject postFileForJson(String url, String path) {
        return toJson(HttpRequests.postMedia(url, cipher, store, new File(path)));
    }

    /** Bytes written, 0 for a non-200 reply, -1 on failure. */
    public Long downloadFile(String url, File target) {
        return HttpRequests.downloadFile(url, cipher, store, target);
    }
}
