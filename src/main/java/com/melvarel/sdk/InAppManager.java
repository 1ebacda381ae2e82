/*
 * Shared base for the in-app content and message managers. It decides from a refresh type and a
 * stored last-fetch time whether new data should be requested, records fetch times and sends local
 * broadcasts. Each subclass passes its own inAppType, and the last-fetch time is stored under
 * inAppType + "LastFetch", so each manager keeps a separate schedule. The get methods are
 * factories that subclasses override or call. The WebServiceManager is created once and then
 * reused.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

abstract class InAppManager {
    private WebServiceManager webServiceManager;
    /**
     * Sentinel values returned by isItTimeToGetNewData alongside real timestamps: 0 means there
     * was never a fetch, -1 means no fetch is due.
     */
    final long NO_LAST_FETCH = 0l;
    final long FETCH_NOT_NEEDED = -1l;
    private final String LAST_FETCH = "LastFetch";
    private String inAppType;

    public InAppManager(String inAppType) {
        this.inAppType = inAppType;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * Created with the Context of the first call. Later calls reuse it whatever Context they pass.
     */
    WebServiceManager getWebServiceManager(Context context) {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(context);
        }

        return webServiceManager;
    }

    StorageManager getStorageManager(Context context) {
        return new StorageManager(context);
    }

    Date getDate() {
        return new Date();
    }

    Intent getIntent(String name) {
        return new Intent(name);
    }

    LocalBroadcastManager getLocalBroadcastManager(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    /**
     * Returns NO_LAST_FETCH when nothing was stored, the stored time when the refresh interval has
     * passed, and FETCH_NOT_NEEDED otherwise. A refresh type of None never fetches.
     */
    long isItTimeToGetNewData(Context context, SMInAppRefreshType refreshType) {

        if (refreshType != SMInAppRefreshType.None) {
            long refreshFrequency;
            switch (refreshType) {
                case Minutely:
                    refreshFrequency = 60 * 1000;
                    break;
                case Hourly:
                    refreshFrequency = 60 * 60 * 1000;
                    break;
                case Daily:
                    refreshFrequency = 24 * 60 * 60 * 1000;
                    break;
                // Any other type gets an interval of 0, so any later time triggers a fetch.
                default:
                    refreshFrequency = 0;
                    break;
            }

            String lastFetch = getStorageManager(context).read(inAppType + LAST_FETCH);
            // A missing value counts as never fetched. A non-numeric value makes parseLong throw
            // to the caller.
            long timeOfLastFetch = (!TextUtils.isEmpty(lastFetch) ?
                    Long.parseLong(lastFetch) : 0);

            if (timeOfLastFetch == NO_LAST_FETCH)
                return NO_LAST_FETCH;
            else if ((getDate().getTime() - timeOfLastFetch) > refreshFrequency)
                return timeOfLastFetch;
        }

        return FETCH_NOT_NEEDED;
    }

    void setLastFetch(Context context,  long now) {
        getStorageManager(context).write(inAppType + LAST_FETCH, String.valueOf(now));
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered with it in this app's
     * process.
     */
    void sendBroadcast(Context context, String intentName, String extraName, Serializable object) {
        Intent broadcastIntent = getIntent(intentName);
        broadcastIntent.putExtra(extraName, object);
        SMLog.i("SM_SDK", "Sending broadcast " + intentName);
        getLocalBroadcastManager(context).sendBroadcast(broadcastIntent);
    }
}
