// Stand-in for Firebase JobDispatcher (not served): runs a job at once by starting its service
// through Android. Only the members the SDK calls.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Runs the job; the service stops once no job of it is left running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = intent.getExtras();
        boolean ongoing = onStartJob(new JobParameters() {
            @Override
            public Bundle getExtras() {
                return extras;
            }
        });
        if (!ongoing)
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
