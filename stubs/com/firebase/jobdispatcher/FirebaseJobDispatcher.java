// Stand-in for Firebase JobDispatcher (not served): runs a job at once by starting its service
// through Android. Only the members the SDK calls.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        if (driver.schedule(job) != 0)
            throw new IllegalStateException("The job " + job.tag + " could not be scheduled");
    }
}
