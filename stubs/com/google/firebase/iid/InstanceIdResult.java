// Stand-in for Firebase's instance-id service (firebase-iid, left out of the build). Only the
// members the SDK calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
