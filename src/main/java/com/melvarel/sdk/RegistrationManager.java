/*
 * Checks whether Google Play Services can be used and, if so, starts SMRegistrationIntentService
 * to register for push; otherwise it turns notifications off through SMManager. The check picks
 * the older or newer Play Services API from the version compiled into the app's resources.
 * storeRegistrationId saves a token through StorageManager. On the first store, or when the token
 * changes, it also sends SMEventSetInfo and broadcasts the token in-process. Each helper getter
 * builds a new collaborator or returns a library singleton.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

/*package*/ class RegistrationManager
{
	private final Context context;
	/**
	 * Request code passed to the error dialogs so the calling Activity can match their result.
	 */
	private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public RegistrationManager(Context theContext) {
		context = theContext;
	}

	SMManager getSMManager() {
		return SMManager.getInstance();
	}

	StorageManager getStorageManager() {
		return new StorageManager(context);
	}

	WebServiceManager getWebServiceManager() {
		return new WebServiceManager(context);
	}

	LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(context);
	}

	GoogleApiAvailability getGoogleApiAvailability() {
		return GoogleApiAvailability.getInstance();
	}

	Intent getIntent(Context theContext, Class<?> service) {
		return new Intent(theContext, service);
	}

	Intent getIntent() {
		return new Intent();
	}

	public void register() {
		// This is the version the app is built against, read from resources, not the version on
		// the device. Because && short-circuits, only one check runs: for example, 8000000 runs
		// only checkPlayServices75.
		int playServicesVersion = context.getResources().getInteger(R.integer.google_play_services_version);

		//Play Services 7500000 and above are checked with GoogleApiAvailability,
		//older versions with GooglePlayServicesUtil
		if ( ( playServicesVersion >= 7500000 && checkPlayServices75()) ||
			 ( playServicesVersion < 7500000 && oldCheckPlayServices() )) {
			registerInBackground();
		} else {
			SMLog.d("SM_SDK", "Cannot use Google Play Services, notifications are disabled");
			// Reached both when the device is unsupported and when the user was only shown the
			// resolution dialog.
			getSMManager().disableNotifications();
		}
	}

	int isGooglePlayServicesAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}

	boolean oldCheckPlayServices()
	{
		int error = isGooglePlayServicesAvailable();

		if (error != ConnectionResult.SUCCESS)
		{
			// A recoverable error shows a dialog, but the method still returns false, so
			// registration does not start on this call.
			if (GooglePlayServicesUtil.isUserRecoverableError(error))
			{
				SMLog.d("SM_SDK", "Google Play Services APK not available, user asked to download/activate it.");
				// context must be an Activity here, or the cast throws.
				GooglePlayServicesUtil.getErrorDialog(error, (Activity)context,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				SMLog.d("SM_SDK", "This device is not supported.");
			}

			return false;
		}

		return true;
	}

	boolean checkPlayServices75()
	{
		GoogleApiAvailability googleAPI = getGoogleApiAvailability();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		if (result != ConnectionResult.SUCCESS) {
			// Same handling as oldCheckPlayServices, but through the GoogleApiAvailability
			// instance.
			if(googleAPI.isUserResolvableError(result)) {
				SMLog.d("SM_SDK", "Google Play Services APK not available, user asked to download/activate it.");
				googleAPI.getErrorDialog((Activity)context, result,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				SMLog.d("SM_SDK", "This device is not supported.");
			}

			return false;
		}

		return true;
	}

	void registerInBackground() {
		Intent intent = getIntent(context, SMRegistrationIntentService.class);

		// Registration itself runs in the started service, not on this thread.
		context.startService(intent);
	}

	
	public void storeRegistrationId(String regId) {
		StorageManager storageManager = getStorageManager();
		String previousRegId = storageManager.read("RegistrationID");
		
		// An empty NotificationEnabled value is treated as never stored, so the token is saved and
		// notifications are marked enabled.
		if (storageManager.read("NotificationEnabled").equals("")) {
			storageManager.write("RegistrationID", regId);
			storageManager.write("NotificationEnabled", "true");
			getWebServiceManager().sendEvent(new SMEventSetInfo());
			broadcastToken(regId);
		} else if (!previousRegId.equals(regId)) {
			storageManager.write("RegistrationID", regId);
			getWebServiceManager().sendEvent(new SMEventSetInfo());
			broadcastToken(regId);
		}
	}

	void broadcastToken(String regId) {
		Intent intent = getIntent();
		intent.setAction("SMReceivedGCMToken");
		intent.putExtra("SMDataGCMToken", regId);

		SMLog.i("SM_SDK", "Sending broadcast SMReceivedGCMToken");
		// Only receivers registered with LocalBroadcastManager in this process get the token.
		getLocalBroadcastManager().sendBroadcast(intent);
	}
}
