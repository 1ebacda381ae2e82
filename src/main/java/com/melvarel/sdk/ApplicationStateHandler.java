/*
 * Counts the activities that are started but not yet stopped in the static refs, which tells
 * foreground from background, and uses the step from zero to one in onActivityStarted to fetch new
 * in-app content and messages. The same callback starts the Plot geolocation library once, when
 * the SMManager flags allow it. It then tags Plot with the stored SM ID and reports location
 * activation with a one-time event. Each manager getter creates its instance on first use and
 * keeps it, so later callbacks reuse the same objects.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.plotprojects.retail.android.Plot;

// Tracks whether the app is in foreground or background by counting the started activities.

class ApplicationStateHandler implements Application.ActivityLifecycleCallbacks {
	/**
	 * Raised at the end of onActivityStarted and lowered in onActivityStopped, so it equals the
	 * number of started activities. Being static, it lets isForeground and isBackground work
	 * without a handler instance.
	 */
	static int refs = 0;

    private InAppContentManager inAppContentManager = null;
    private InAppMessageManager inAppMessageManager = null;
    private StorageManager storageManager = null;
    private WebServiceManager webServiceManager = null;

    InAppContentManager getInAppContentManager() {
        if (inAppContentManager == null)
            inAppContentManager = new InAppContentManager();

        return inAppContentManager;
    }

    InAppMessageManager getInAppMessageManager() {
        if (inAppMessageManager == null)
            inAppMessageManager = new InAppMessageManager();

        return inAppMessageManager;
    }

    /**
     * The manager is built on the application context rather than the activity, so the instance
     * kept here outlives whichever activity first asked for it.
     */
    StorageManager getStorageManager(Context context) {
        if (storageManager == null)
            storageManager = new StorageManager(context.getApplicationContext());

        return storageManager;
    }

    WebServiceManager getWebServiceManager(Context context) {
        if (webServiceManager == null)
            webServiceManager = new WebServiceManager(context.getApplicationContext());

        return webServiceManager;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    public static boolean isForeground() {
        return refs > 0;
    }
    public static boolean isBackground() {
        return refs == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The app is moving to foreground
        if (refs == 0) {
            getInAppContentManager().fetchNewContent(activity);
            getInAppMessageManager().fetchNewMessages(activity);
        }

        // Plot is initialized once when geolocation is activated
        if (SMManager.geolocationActivated && !SMManager.plotApiStarted) {
            try {
                // Loading the class by name makes a missing Plot dependency show up as
                // ClassNotFoundException, handled below with a warning, before Plot.init is
                // reached.
                Class.forName("com.plotprojects.retail.android.Plot");

                // If anything throws before plotApiStarted is set, the flag stays false and the
                // next started activity tries the whole initialisation again.
                Plot.init(activity);

                // We set the ID
                String smId = getStorageManager(activity).read("SMUniqueID");
                if (smId != null && !smId.equals(""))
                    Plot.setStringSegmentationProperty("MelvarelId", smId);

                // Plot is initialized
                SMManager.plotApiStarted = true;

                // We send an event to warn the platform that the device has location services activated
                StorageManager storageManager = getStorageManager(activity);
                String locationEnabled = storageManager.read("SMLocationEnabled");
                // The event goes out only while the stored flag is empty and Plot reports itself
                // enabled. The flag is written before sending, so later starts skip this block.
                if (locationEnabled.equals("") && Plot.isEnabled()) {
                    storageManager.write("SMLocationEnabled", "1");

                    SMEventSetInfo ei = new SMEventSetInfo();
                    WebServiceManager wsm = getWebServiceManager(activity);
                    wsm.sendEvent(ei);
                }

            } catch (ClassNotFoundException cnfe) {
                // We tell the user that the dependency is missing
                SMLog.d("SM_SDK", "WARNING: The SDK tried to initialise the geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");

            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occured when trying to initialize PlotProjects.", e);
            }
        }

        // Counted after the fetch check above, so that check sees the count as it was before this
        // activity.
        refs++;
    }

    /**
     * Only lowers the count. When it reaches 0, isBackground turns true and the next started
     * activity fetches again.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // The app may be moving to background
        refs--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
