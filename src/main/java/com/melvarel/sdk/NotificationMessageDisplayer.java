package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Hashtable;

/**
 * Abstraction to handle the notification display
 *
 *
 */
/*package*/ class NotificationMessageDisplayer
{
	Activity activity;

	SMDialogFragment getDialogFragment(InternalInAppMessage message) {
		SMDialogFragment newFragment = SMDialogFragment.newInstance(message);

		return newFragment;
	}

	Intent getIntent(Class<?> theActivityClass) {
		Intent intent = new Intent(activity, theActivityClass);

		return intent;
	}

	WebServiceManager getWebServiceManager() {
		return new WebServiceManager(activity);
	}

	NotificationMessageDisplayer(Activity theActivity) {
		activity = theActivity;
	}

	SMEventPushOpened getSMEventPushOpened(String id, BaseMessage.LogicalType logicalType, Hashtable<String, String> attributes) {
		return new SMEventPushOpened(id, logicalType, attributes);
	}

	LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(activity);
	}

	/**
	 * Display a notification message according to the type of the message
	 */
	void displayMessage(InternalInAppMessage message) {
		// Broadcast before any dialog or activity is shown.
		Intent intent = new Intent("SMEventWillDisplayNotification");

		SMLog.i("SM_SDK", "Sending broadcast SMEventWillDisplayNotification");
		getLocalBroadcastManager().sendBroadcast(intent);
		
		// According to the type of message we display the appropriate activity/fragment
		switch(message.type) {
			default:
				//Other types display an Alert fragment
				getDialogFragment(message).show(activity.getFragmentManager(), "dialog");
				break;
			case Map:
				//Map displays the SMMapActivity
				Intent intentMap = getIntent(SMMapActivity.class);
				intentMap.putExtra("Notification", message);
				activity.startActivity(intentMap);
				break;
			case Image:
			case Html:
			case Url:
			case Passbook:
				//Url/Html/Image/Passbook displays the SMViewActivity
				Intent intentPush = getIntent(SMViewActivity.class);
				intentPush.putExtra("Notification", message);
				activity.startActivity(intentPush);
				break;
		}

		// The push is displayed, send the push opened event
		getWebServiceManager().sendEvent(getSMEventPushOpened(message.id, message.logicalType, message.data));
	}
}
