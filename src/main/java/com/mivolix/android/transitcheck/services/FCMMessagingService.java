package com.mivolix.android.transitcheck.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Each incoming push message, whatever its payload, triggers one one-shot location request. The
 * message fields are only logged.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private final static String TAG = FCMMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "To: " + remoteMessage.getTo());
        Log.e(TAG, "Message Type: " + remoteMessage.getMessageType());
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "Data: " + remoteMessage.getData());

        // An empty intent has no queue_id and no action, so the fix is sent as a plain one-shot
        // and no queued command is updated.
        ServiceGpsOneShotOreo.startOneShot(getApplicationContext(), new Intent());
    }
}
