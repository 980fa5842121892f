/*
 * Runs a periodic job that, once the user has opted in, connects to the Ignite service SDK, asks a
 * backend whether the installed version is the latest, and requests an install of this package if
 * it is not. Control goes from onStartJob through a connection check, or a connect callback, to
 * startUpdateInBackground on a new thread, which ends with jobFinished. InstallationCallback
 * writes KEY_APP_UPDATE_START to the shared preferences file read by AppUpdaterJobReceiver, so
 * success is reported after the package is replaced. On error, the callback clears that flag and
 * broadcasts a failure action.
 */
package com.welsavel.ignite.cl.aidl.jobs

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.PersistableBundle
import java.util.concurrent.TimeUnit
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class AppUpdaterJobService : JobService() {
    /**
     * The same callback instance receives the results of every install this service requests.
     */
    private val callback = InstallationCallback()

    private inner class InstallationCallback :
        IResponseCallback<InstallationResponse, InstallationError, InstallationProgress> {
        // Setting the flag before the package is replaced is what lets AppUpdaterJobReceiver treat
        // the replacement as an update started by this job.
        override fun onStart(taskInfo: TaskInfo) {
            Log.d(LOG_TAG, "onStart(${taskInfo.application})")
            val sharedPreferences = applicationContext.getSharedPreferences(
                "SERVICE_LAYER_SHARED_PREF",
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit()
                .putBoolean("KEY_APP_UPDATE_START", true)
                .apply()
        }

        // Clearing the flag here keeps a later, unrelated package replacement from being reported
        // as a successful update.
        override fun onError(error: InstallationError) {
            Log.d(LOG_TAG, "onError(${error.application} = ${error.message})")
            val sharedPreferences = applicationContext.getSharedPreferences(
                "SERVICE_LAYER_SHARED_PREF",
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit()
                .putBoolean("KEY_APP_UPDATE_START", false)
                .apply()

            // Send Broadcast.
            val intent = Intent()
            intent.action = "com.welsavel.ignite.ACTION_APP_UPDATE_FAILED"
            applicationContext.sendBroadcast(intent)
        }

        override fun onProgress(taskProgress: InstallationProgress) {
            Log.d(LOG_TAG, "onProgress(${taskProgress.application} = ${taskProgress.value.toInt()})")
        }

        override fun onSuccess(taskResponse: InstallationResponse) {
            Log.d(LOG_TAG, "onSuccess(${taskResponse.application})")
        }

        override fun onScheduled(taskInfo: TaskInfo) {
            Log.d(LOG_TAG, "onScheduled(${taskInfo.application})")
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(LOG_TAG, "Job Started")
        val sharedPreferences = applicationContext.getSharedPreferences(
            "SERVICE_LAYER_SHARED_PREF",
            Context.MODE_PRIVATE
        )
        // A missing key gives null, so only an explicitly stored true continues; a missing or
        // false value returns false at once, telling the scheduler that no work remains.
        val optIn = if (sharedPreferences.contains("KEY_AUTO_UPDATE_OPT_IN")) sharedPreferences.getBoolean(
            "KEY_AUTO_UPDATE_OPT_IN",
            false
        )
        else null
        if (optIn != true)
            return false

        // A null params or missing extras value falls back to an empty secret, which is still
        // passed to init.
        val clientSecret = params?.extras?.getString("KEY_APP_CLIENT_SECRET") ?: ""
        Log.d(LOG_TAG, "Client Secret In Job: ${if (clientSecret.isEmpty()) "<empty>" else "<set>"}")
        IgniteServiceSdk.init(applicationContext, clientSecret)
        if (IgniteServiceSdk.instance().isConnected()) {
            Log.d(LOG_TAG, "SL API Connected")
            startUpdateInBackground(params)
        } else {
            Log.d(LOG_TAG, "SL API Not Connected, Trying to Connect.")
            IgniteServiceSdk.instance().connect(object : IConnectionCallback {
                override fun onConnected() {
                    Log.d(LOG_TAG, "SL API Connected")
                    startUpdateInBackground(params)
                }

                override fun onDisconnected(error: String?) {
                    Log.d(LOG_TAG, "SL API Not Connected. Job will be scheduled next time. [Error: $error]")
                    // Passing false for wantsReschedule leaves the retry to the job's next
                    // periodic run.
                    jobFinished(params, false)
                }
            })
        }
        // Returning true tells the scheduler that work goes on elsewhere; jobFinished comes later,
        // from onDisconnected or from the background thread.
        return true
    }

    /**
     * The network request and the package lookup run on a plain Thread because JobService
     * callbacks are delivered on the main thread.
     */
    fun startUpdateInBackground(params: JobParameters?) {
        // Asks the backend whether a newer version exists and installs it through the SL API if so.
        val mainBackgroundThread = Thread {
            val baseUrl = resources.getString(R.string.serviceApiApkFetchUrl)
            // The PackageInfoFlags overload exists from API 33; older releases take the int flags.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(DEFAULT_FLAGS.toLong())
                )
            else
                packageManager.getPackageInfo(packageName, DEFAULT_FLAGS)
            // For example, package com.example at version code 42 builds the query
            // ?packageName=com.example&versionCode=42&autoUpdate=true on the configured base URL.
            val appVersion = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
            val url = "$baseUrl/v1/apk/latest_version?" +
                    "packageName=${packageName}" +
                    "&versionCode=${appVersion}" +
                    "&autoUpdate=true"
            val apkUrl = URL(url)
            Log.d(LOG_TAG, "Host App Check Latest Version Request URL: $apkUrl")
            // The cast requires the configured base URL to use https.
            val urlConnection = apkUrl.openConnection() as HttpsURLConnection
            // A non-200 status, an unreadable body, invalid JSON or a missing latest_version key
            // all resolve to false, so no install is attempted; a body of {"latest_version":
            // false} resolves to true.
            val isUpdateAvailable = try {
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d(
                        LOG_TAG,
                        "Host App Check Latest version Response Error: [${urlConnection.responseCode} ${urlConnection.responseMessage}]"
                    )
                    false
                } else {
                    val responseMessage = urlConnection.inputStream.bufferedReader().use {
                        it.readText()
                    }
                    Log.d(LOG_TAG, "Host App Check Latest Version Response Data: $responseMessage")
                    val responseJSON = JSONObject(responseMessage)
                    val isLatestVersion = responseJSON.getBoolean("latest_version")
                    !isLatestVersion
                }
            } catch (e: Exception) {
                Log.d(LOG_TAG, "Host App Check Latest Version Exception: ${e.localizedMessage}")
                false
            } finally {
                // Disconnecting in finally releases the connection on every path through the
                // check.
                urlConnection.disconnect()
            }

            if (isUpdateAvailable) {
                Log.d(LOG_TAG, "Host App Update Installation Start Using SL API.")
                val bundle = Bundle()
                // Add autoUpdateInstall flag for silent install
                bundle.putString("partnerMetadata", "{isAutoUpdateInstall:true}")
                IgniteServiceSdk.instance()
                    .install(packageName, callback, bundle)
            }
            // jobFinished runs right after the install is requested, without waiting for the
            // callback, and it runs on both branches.
            jobFinished(params, false)
        }
        mainBackgroundThread.start()
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(LOG_TAG, "Job Stopped")
        // Returning false asks for no early reschedule; the background thread is not stopped here.
        return false
    }

    companion object {
        private const val LOG_TAG = "[AppUpdaterJobService]"

        /** Id of the self-update job. */
        const val JOB_ID = 0x1917

        /**
         * Schedules the self-update check once a day while a network is up; the host app calls it
         * at start. Scheduling again replaces the job.
         */
        @JvmStatic
        @JvmOverloads
        fun schedule(context: Context, clientSecret: String = "") {
            // The secret travels in the job's PersistableBundle under KEY_APP_CLIENT_SECRET, the
            // same key onStartJob reads back.
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, AppUpdaterJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .setExtras(PersistableBundle().apply { putString("KEY_APP_CLIENT_SECRET", clientSecret) })
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
        }

        /**
         * This flag is passed to both getPackageInfo overloads; of the result, only the version
         * code is used.
         */
        private const val DEFAULT_FLAGS = PackageManager.GET_META_DATA
    }
}
