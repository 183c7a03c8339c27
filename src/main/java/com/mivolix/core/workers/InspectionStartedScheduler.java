/*
 * Queues a one-time InspectionStartedWorker with WorkManager, carrying a single string as its
 * input. enqueueInspectionStartedWorker packs the string with buildInputData, requires a connected
 * network, sets a linear retry backoff and enqueues the request under a fixed unique name. The
 * shared Companion instance cancels unique work by whatever name it is given.
 */
package com.mivolix.core.workers;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import kotlin.Pair;
import kotlin.TuplesKt;

import java.util.concurrent.TimeUnit;

public final class InspectionStartedScheduler {

    public static final InspectionStartedScheduler.Companion companion
            = new InspectionStartedScheduler.Companion();

    /**
     * Returns Data that holds the string under the key "DATA", so anything reading this input must
     * use that same key.
     */
    public final Data buildInputData(String data) {
        Pair<?, ?>[] pairs = new Pair[]{TuplesKt.to("DATA", data)};
        int index = 0;
        Data.Builder dataBuilder = new Data.Builder();
        // The array holds exactly one pair, so this loop runs once.
        while (index < 1) {
            Pair<?, ?> pair = pairs[index];
            dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            ++index;
        }

        Data inputData = dataBuilder.build();
        return inputData;
    }

    public final void enqueueInspectionStartedWorker(Context context, String data) {
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder
                = new OneTimeWorkRequest.Builder(InspectionStartedWorker.class);
        requestBuilder.setInputData(this.buildInputData(data));
        requestBuilder.setConstraints(constraints);
        // With LINEAR backoff, a retried run waits the 10,000 ms delay times the attempt count: 10
        // s, then 20 s, then 30 s.
        requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS);
        WorkRequest request = requestBuilder.build();
        OneTimeWorkRequest oneTimeRequest = (OneTimeWorkRequest) request;
        // REPLACE cancels any unfinished work under this name before enqueuing, so only the latest
        // call's data stays pending.
        WorkManager.getInstance(context).beginUniqueWork("Notify Inspection Started Worker", ExistingWorkPolicy.REPLACE, oneTimeRequest).enqueue();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * To remove the work queued above, the name must match "Notify Inspection Started Worker"
         * exactly.
         */
        public final void cancelWork(Context context, String uniqueWorkerName) {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkerName);
        }
    }
}
