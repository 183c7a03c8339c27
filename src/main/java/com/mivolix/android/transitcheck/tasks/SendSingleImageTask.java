/*
 * Uploads one file from a local path to a URL, both taken from the bundle, and can delete the file
 * after a successful upload. An empty path or URL throws ImageException, which the method's own
 * catch turns into a logged "_FAILED" ResultMessage on the EventBus. A reply containing ERRORS
 * also gives "_FAILED", while any other non-null reply gives "_COMPLETE".
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import app.task.NetworkTask;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SendSingleImageTask extends NetworkTask {

    private static final String TAG = SendSingleImageTask.class.getSimpleName();
    private final String path;
    private final String url;

    /**
     * Read from the bundle's "DELETE" flag, which defaults to false. The file is removed only
     * after a reply without ERRORS.
     */
    private final Boolean deleteAfter;

    public SendSingleImageTask(Bundle bundle) {
        super(bundle, 13);
        this.path = bundle.getString("PATH", "");
        this.url = bundle.getString("URL", "");
        this.deleteAfter = bundle.getBoolean("DELETE", false);
    }

    @Override
    public void runNetworkTask() {

        try {

            if (this.path.isEmpty()) {
                Logger.logWarning(TAG, "Empty path provided");
                throw new ImageException("Unknown path to image.  Cannot send image to server.");
            }

            if (this.url.isEmpty()) {
                Logger.logWarning(TAG, "Empty URL provided");
                throw new ImageException("Unknown URL.  Cannot send image to server.");
            }

            JSONObject object = this.postFileForJson(this.url, this.path);

            if (object != null) {

                if (object.has("ERRORS")) {

                    // The error text is read from a top-level MSG_DESC key, with a fixed message
                    // as fallback.
                    String message = object.optString("MSG_DESC", "Unknown error from server");

                    Logger.logWarning(TAG, "Unknown error from server " + this.path);
                    EventBus.getDefault().post(new ResultMessage( "_FAILED", message ));

                } else {

                    Logger.logDebug(TAG, "Image uploaded " + this.path);
                    EventBus.getDefault().post(new ResultMessage( "_COMPLETE", "Image uploaded."));

                    if (this.deleteAfter) {
                        // The boolean from delete is ignored, so a file that cannot be removed
                        // stays and nothing is logged.
                        new File(this.path).delete();
                    }
                }

            } else {
                // A null reply posts no event; only this warning is logged.
                Logger.logWarning(TAG, " TaskSendSingleImage returned null object");
            }

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, this.path + " " + ex.getMessage());

            EventBus.getDefault().post(new ResultMessage( "_FAILED", ex.getMessage()));
        }
    }

    public String getPath() {
        return this.path;
    }

    class ResultMessage {

        ResultMessage(String status, String message) {

        }
    }

    class ImageException extends RuntimeException {

        public ImageException(String message) {
            super(message);
        }

    }

}
