// Stand-in for Firebase JobDispatcher (not served): runs a job at once by starting its service
// through Android. Only the members the SDK calls.
package com.firebase.jobdispatcher;

public interface Driver {
    /**
     * Returns 0 when the job was scheduled.
     */
    int schedule(Job job);
}
