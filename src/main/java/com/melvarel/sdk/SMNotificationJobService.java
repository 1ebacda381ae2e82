/*
 * Displays a push notification as a scheduled job, reading the notification from the job's extras.
 * When the extras flag NeedsDecryption, it first fetches the decryption key through the SMManager
 * singleton and shows the notification from the success callback. In that case it returns true, so
 * the job stays open until jobFinished. Otherwise it shows the notification at once and returns
 * what the display call reports, or false for a null or empty id.
 */
package com.melvarel.sdk;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Service used to manage push notifications delivery
 * <br>
 * JobService used to display a notification
 */
public class SMNotificationJobService extends JobService {

    /**
     * Returns the SMManager instance
     */
    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    SMNotificationManager getSMNotificationManager() {
        return new SMNotificationManager(this);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        boolean retVal = false;
        final Bundle extras = jobParameters.getExtras();

        if (extras != null) {
            SMLog.d("SM_SDK", "The job scheduled to display the notification started");

            if (extras.getBoolean("NeedsDecryption")) {
                // Keeps a reference to the service, because inside the anonymous callback this
                // refers to the callback.
                final SMNotificationJobService jobService = this;
                getSMManager().fetchDecryptionKey(new SMCallback() {
                    @Override
                    public void onSuccess(String message) {
                        NotificationMessage notification = new NotificationMessage(extras);

                        // A missing id or a failed display ends the job with no reschedule; when
                        // display succeeds, the service and parameters go to the notification
                        // manager, which is left to finish the job.
                        if (notification.id == null || notification.id.isEmpty() || !getSMNotificationManager().displayNotification(notification, extras, jobService, jobParameters)) {
                            jobFinished(jobParameters, false);
                        }
                    }

                    @Override
                    public void onError(int errorCode, Exception e) {
                        // Without the key nothing can be shown; the job ends here.
                        jobFinished(jobParameters, false);
                    }
                });

                // Returning true tells the dispatcher that work continues in the background, and
                // it also skips the immediate display branch below.
                retVal = true;
            }

            // Without decryption, the notification is displayed right away
            if (!retVal) {
                NotificationMessage notification = new NotificationMessage(extras);

                if (notification.id != null && !notification.id.equals("")) {
                    retVal = getSMNotificationManager().displayNotification(notification, extras, this, jobParameters);
                }
            }
        }

        return retVal;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not retried.
        return false;
    }
}
