package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.ImageRow;

import app.task.NetworkTask;
import app.util.Logger;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyImagesTask extends NetworkTask {

    private static final String logTag = VerifyImagesTask.class.getSimpleName();
    private final long inspectionId;

    public VerifyImagesTask(Bundle params) {
        super(params, 10);
        // A missing bundle or ID gives -1, which means all image rows are processed.
        inspectionId = params != null ? params.getLong("ID", -1) : -1;
    }

    @Override
    public void runNetworkTask() {

        String media, legName;
        File f;

        ImageRow[] iRows = ImageRow.getAll(database);
        Context appContext = AppReve.getInstance2().getApplicationContext();

        if (iRows == null) return;

        for (ImageRow iRow : iRows) {
            if (iRow == null) {
                Logger.logWarning(logTag, "ImageRow is null for images inspection id: " + inspectionId);
                continue;
            }
            // A non-negative inspectionId limits the work to the row whose getId() equals it.
            if (iRow.getId() != inspectionId && inspectionId >= 0) continue;
            try {
                media = iRow.getPath();
                f = new File(media);

                // A zero-length file is an orphan. The row is deleted only if the file delete
                // succeeded, and nothing is uploaded.
                if (f.exists() && f.length() == 0) {
                    if (f.delete()) if (iRow.delete()) Logger.logInfo(logTag, "Orphaned image deleted");
                } else {

                    // Any path containing ".mp4" is sent as MP4, and everything else as JPG.
                    String ext = media.contains(".mp4") ? "MP4" : "JPG";

                    // update the server url to include the inspection and file name
                    legName = appContext.getString(R.string.URL_POSTIMG)
                            .replace("INSPECTION", iRow.getInspectionId().toString())
                            .replace("LOCATION", iRow.getItemLocationCode().toString())
                            .replace("ITEMCODE", iRow.getItemCode().toString())
                            .replace("FILENAME", f.getName())
                            .replace("FILETYPE", ext);

                    // Upload only rows without a media id (null or negative) that have a positive
                    // inspection id. Rows already given a media id are skipped.
                    boolean ok = ((iRow.getMediaId() == null) || (iRow.getMediaId() < 0)) && (iRow.getInspectionId() > 0);

                    // post image to server

                    if (ok && f.exists() && f.length() > 0) {
                        JSONObject mObj = postFileForJson(store.getServerUrl() + legName, media);
                        if (mObj != null) {
                            JSONArray results = mObj.optJSONArray("RESULTS");

                            if (results != null) {
                                // Only the first result is read. A missing MEDIA_ID gives -1 and
                                // is not stored.
                                JSONObject r = results.optJSONObject(0);
                                if (r != null) {
                                    Integer mediaId = r.optInt("MEDIA_ID", -1);
                                    if (mediaId > 0) {
                                        iRow.setMediaId(mediaId);
                                        // The media id is stored before the local file is deleted,
                                        // so a stored row marks the upload as done.
                                        iRow.storeRow();
                                        f.delete();
                                        // post event to all listeners that are listening
                                        EventBus.getDefault().post(new VerifyResultEvent("VERIFY_COMPLETE", iRow.getInspectionId().intValue(), iRow.getMediaId(), iRow.getPath()));
                                    } else {
                                        Logger.logInfo(logTag, "Invalid mediaId returned " + mediaId);
                                    }
                                }
                            } else {
                                Logger.logWarning(logTag, "results JsonArray did not contain a valid result");
                            }
                        } else {
                            Logger.logWarning(logTag, "Returned null json object during postMedia");
                        }
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logTag, ex.getMessage());
                // On failure the exception message is passed where the media path goes otherwise.
                EventBus.getDefault().post(new VerifyResultEvent("VERIFY_FAILED", iRow.getInspectionId().intValue(), iRow.getMediaId(), ex.getMessage()));
            }
        }
    }

    public class VerifyResultEvent {
        VerifyResultEvent(String resultCode, Integer inspectionId, Integer mediaId, String mediaPath) { }
    }
}
