// Stand-in for Firebase's instance-id service (firebase-iid, left out of the build): the token of
// this installation, from the InstanceID stand-in, as a completed Task. Only the members the SDK
// calls.
package com.google.firebase.iid;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * Firebase finds the application by itself; so does this stand-in, through the process's
     * current application.
     */
    public static FirebaseInstanceId getInstance() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return new FirebaseInstanceId((Context) application);
        } catch (Exception ex) {
            throw new IllegalStateException("No application to get the instance id from", ex);
        }
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = InstanceID.getInstance(context).getToken("", "FCM", null);
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
