// Stand-in for Firebase JobDispatcher (not served): runs a job at once by starting its service
// through Android. Only the members the SDK calls.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(context, job.service);
        intent.setAction(job.tag);
        if (job.extras != null)
            intent.putExtras(job.extras);
        return context.startService(intent) != null ? 0 : 1;
    }
}
