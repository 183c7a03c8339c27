/*
 * Sends the inspection-started payload to the server as a WorkManager job, running the request on
 * the IO dispatcher. The job reads its request body from the DATA input key and builds the URL
 * from the configured base URL plus a path string resource. It then maps the response, or any
 * thrown exception, to a WorkManager result.
 */
package com.mivolix.core.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import app.database.ConfigStore
import net.jalvovia.JsonRequests
import com.mivolix.android.safefleet.R

class InspectionStartedWorker(private val appContext: Context, private val workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), CoroutineScope {

    override suspend fun doWork() = coroutineScope {
        withContext(Dispatchers.IO) {
            try {
                // runAttemptCount starts at 0, so runs with counts 0 to 4 send the request, and a
                // run with count 5 fails at once without sending, capping the job at five sends.
                if (workerParams.runAttemptCount > 4) {
                    Result.failure()
                } else {
                    val inputData = workerParams.inputData

                    val url = ConfigStore().getBaseUrl() + appContext.getString(R.string.inspectionStartedPath)
                    // A missing DATA entry sends an empty string instead of failing the job.
                    val reqData = inputData.getString("DATA") ?: ""

                    val res = JsonRequests.request(url, reqData)

                    // A null response counts as temporary and is retried with WorkManager backoff,
                    // whereas a reply without RESULT is logged and never retried.
                    if (res == null) {
                        Result.retry()
                    } else if (!res.has("RESULT")) {
                        FirebaseCrashlytics.getInstance()
                            .log("Inspection Started is not being processed by the server")
                        Result.failure()
                    } else {
                        Result.success()
                    }
                }
            } catch (e: Exception) {
                // Any exception is recorded and ends the job as failed, with no retry.
                FirebaseCrashlytics.getInstance().recordException(e)
                Result.failure()
            }
        }
    }
}
