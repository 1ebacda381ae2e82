// Stand-in for Firebase JobDispatcher (not served): runs a job at once by starting its service
// through Android. Only the members the SDK calls.
package com.firebase.jobdispatcher;

public class Trigger {
    /**
     * Run as soon as possible, the only trigger this stand-in knows.
     */
    public static final Trigger NOW = new Trigger();
}
