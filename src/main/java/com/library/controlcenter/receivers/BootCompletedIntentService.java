/*
 * Starts the service described by a work intent, retrying when the platform refuses the start.
 * Before Android O the intent is passed straight to startService. From O on it is queued as
 * JobIntentService work under job ID 100 and started from onHandleWork. A refused start, reported
 * as IllegalStateException, bumps a retry count stored in the intent itself and reposts
 * onHandleWork on the main thread after RETRY_INTERVAL milliseconds.
 */
package com.library.controlcenter.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class BootCompletedIntentService extends JobIntentService {

    static void enqueueBootWork(Context context, Intent work) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(work);
        } else {
            enqueueWork(context, BootCompletedIntentService.class, 100, work);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {

            // actually start the service:
            startService(intent);
            Log.d(TAG, "onHandleWork: service succesfully started.");

        } catch (IllegalStateException e) {
            // The count lives in the intent's extras, and RetryRunnable reuses that same intent,
            // so it carries across attempts. It is 1 after the first failure, so with MAX_RETRIES
            // at 4, failures 1 to 3 each schedule a retry and the fourth gives up.
            int retries = incrementRetryCount(intent);

            // bail if the retry limit has been exceeded:
            if (retries < MAX_RETRIES) {
                Log.e(TAG, "onHandleWork: " + retries + " retry, restarting...");

                // try to start the service again after a short delay:
                Runnable retryRunnable = new RetryRunnable(intent);
                try {
                    // onHandleWork runs on a background thread, so the retry is posted to the main
                    // looper; a failure to post goes to Crashlytics.
                    new Handler(Looper.getMainLooper()).postDelayed(retryRunnable, RETRY_INTERVAL);
                } catch (RuntimeException error) {
                    Crashlytics.logException(error);
                }

            } else {
                Log.e(TAG, "onHandleWork: " + retries + " retries exceeded, restart failed.");
                e.printStackTrace();
            }
        }
    }

    private int incrementRetryCount(Intent intent) {
        int retries = intent.getIntExtra(EXTRA_RETRY_COUNT, 0);
        intent.putExtra(EXTRA_RETRY_COUNT, retries + 1);
        return retries + 1;
    }

    private final class RetryRunnable implements Runnable {
        private final Intent intent;

        private RetryRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                onHandleWork(intent);
            } catch (RuntimeException error) {
                Crashlytics.logException(error);
            }
        }
    }

    private static final String EXTRA_RETRY_COUNT = "EXTRA_RETRY_COUNT";
    private static final String TAG = "BootJobIntentService";
    private static final int RETRY_INTERVAL = 1000;
    private static final int MAX_RETRIES = 4;
}
