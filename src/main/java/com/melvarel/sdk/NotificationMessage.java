package com.melvarel.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Abstraction of the notification message
 *
 */
/*package*/ class NotificationMessage
	extends InternalInAppMessage
	implements Externalizable
{
	/**
	 * Integer codes carried in the payload's pushType field.
	 */
	enum DisplayType {
		/**
		 * The message is hidden.
		 * <ul>
		 *     <li>The message is not displayed when received.</li>
		 *     <li>It does not show in the notification center.</li>
		 * </ul>
		 */
		Hidden(-1),
		/**
		 * The message is not displayed to the user.
		 * The message will be displayed in the notification center, but no alert view will be displayed
		 * The badge number will be increased
		 * The sound will be played
		 */
		NotificationOnly(0),
		/**
		 * The message is displayed to the user.
		 * The message will be displayed in the notification center and an alert view will be displayed
		 * The badge number will be increased
		 * The sound will be played
		 */
		ShowDialog(1);

		private final int id;

		private DisplayType(int id) {
			this.id = id;
		}

		/**
		 * Gets the integer value.
		 * @return an integer that can be used to define the push notification type
		 */
		public int getValue() {
			return id;
		}

		/**
		 * Gets the object value.
		 * @param value an integer that will be converted to {@link DisplayType}
		 * @return the {@link DisplayType} object
		 */
		public static DisplayType fromInteger(int value) {
			switch(value) {
			case -1:
				return Hidden;
			case 0:
				return NotificationOnly;
			case 1:
				return ShowDialog;
			}

			// Any value other than -1, 0 or 1 yields null, so displayType can be null after
			// parsing.
			return null;
		}
	}
	
	/**
	 * Written first by writeExternal; readExternal compares the stored value against 1.4 and 1.5
	 * to know which fields follow.
	 */
	double smVersion = 1.5;
	String notificationTitle = "";
	String notificationBody = "";
	int badge = 0;
	String sound = "";
	String mediaUrl = "";
	String mediaType = "";
	SMNotificationButton[] notificationButtons;
	SMNotificationButton mainAction;
	DisplayType displayType;
	boolean needsDecryption = false;
	
	static final long serialVersionUID = 1L;

	public NotificationMessage() {
		// Mandatory for Externalizable interface.
	}

	/**
	 * Initialisation from a json.
	 */
	NotificationMessage(String jsonNotification) {
		init(jsonNotification);
	}

	/**
	 * Initialisation from a Bundle.
	 */
	NotificationMessage(Bundle bundle) {
		// Bundle values are pasted in as raw JSON text; a missing key becomes the literal null,
		// which init then sees through isNull. A missing aps or sm makes init fail and log,
		// leaving defaults.
		String jsonNotification = "{ \"aps\" : " + bundle.getString("aps")
				+ ", \"pushType\" : " + bundle.getString("pushType")
				+ ", \"btn\" : " + bundle.get("btn")
				+ ", \"mainAction\" : " + bundle.get("mainAction")
				+ ", \"media\" : " + bundle.get("media")
				+ ", \"sm\" : " + bundle.getString("sm")
				+ " }";

		init(jsonNotification);

		// Set after init so the type is push even when parsing fails.
		logicalType = LogicalType.push;
	}

	/**
	 * Initialisation from a json.
	 */
	private void init(String jsonNotification) {
		Gson gson = new Gson();
		
		// aps, aps.alert and sm are required: if any is missing an exception ends the parse,
		// fields set before that point keep their values and the rest stay at their defaults.
		try {
			JSONObject jsonObject = new JSONObject(jsonNotification);
			JSONObject aps = jsonObject.getJSONObject("aps");
			JSONObject alert = aps.getJSONObject("alert");
			JSONObject sm = jsonObject.getJSONObject("sm");
			
			if (!alert.isNull("title")) {
				notificationTitle = alert.getString("title");
			}
			if (!alert.isNull("body")) {
				notificationBody = alert.getString("body");
			}
			if (!aps.isNull("badge")) {
				badge = aps.getInt("badge");
			}
			if (!aps.isNull("sound")) {
				sound = aps.getString("sound");
			}
			if (!jsonObject.isNull("btn")) {
				String buttons = jsonObject.getString("btn");
				
				if (!TextUtils.isEmpty(buttons)) {
					// btn may hold a JSON array; getString returns its text, which Gson parses
					// into buttons.
					notificationButtons = gson.fromJson(buttons, SMNotificationButton[].class);
				}
			}
			if (!jsonObject.isNull("media")) {
				JSONObject media = jsonObject.getJSONObject("media");
				
				mediaUrl = media.getString("url");
				mediaType = media.getString("type");
			}
			if (!jsonObject.isNull("mainAction")) {
				JSONObject jsonMainAction = jsonObject.getJSONObject("mainAction");
				int jsonAction = jsonMainAction.getInt("action");
				
				// An action of 0 means no main action, and mainAction stays null.
				if (jsonAction != 0) {
					mainAction = new SMNotificationButton();
					// The message id, which is read from sm.id below.
					mainAction.id = sm.isNull("id") ? id : sm.getString("id");
					mainAction.action = jsonAction;
					mainAction.value = jsonMainAction.getString("value");
				}
			}
			if (!jsonObject.isNull("pushType")) {
				displayType = DisplayType.fromInteger(jsonObject.getInt("pushType"));
			}
			
			if (!sm.isNull("id")) {
				id = sm.getString("id");
			}
			
			// sm.title takes precedence; the alert title is used only when sm has none.
			if (!sm.isNull("title")) {
				title = sm.getString("title");
			}
			else if (notificationTitle != null && !notificationTitle.equals("")) {
				// Do not override the title if you don't have __sm__ / title
				title = notificationTitle;
			}
			if (!title.equals("") && notificationTitle.equals("")) {
				// If you have sm / title but you don't have an alert / title, just fill it
				notificationTitle = title;
			}
			
			if (!sm.isNull("body")) {
				body = sm.getString("body");
				
				//Since the body in the __sm__ block can be an Object (mapMarkers), a check needs to be done
				if (!sm.getString("body").isEmpty() && !sm.isNull("type")) {
					if (sm.getInt("type") == SMMessageType.Map.getValue()) {
						// For map messages body becomes an SMMapMarker[] instead of a String;
						// later code tells them apart with instanceof String.
						SMMapMarker[] mapMarkers = gson.fromJson(sm.getString("body"), SMMapMarker[].class);
						body = mapMarkers;
					}
				}
			}
			else if (notificationBody != null && !notificationBody.equals("")) {
				// Do not override the body if you don't have __sm__ / body
				body = notificationBody;
			}

			if (!sm.isNull("type")) {
				type = SMMessageType.fromInteger(sm.getInt("type"));
			}
			if (!sm.isNull("data")) {
				String jsonData = sm.getString("data");
				
				if (!TextUtils.isEmpty(jsonData)) {
					Type typeOfHashtable = new TypeToken<Hashtable<String, String>>(){}.getType();
					data = gson.fromJson(jsonData, typeOfHashtable);
				}
			}
			if (!sm.isNull("btn")) {
				String buttons = sm.getString("btn");
				
				if (!TextUtils.isEmpty(buttons)) {
					this.buttons = gson.fromJson(buttons, SMNotificationButton[].class);
				}
			}
			// Decryption runs only when sm.encrypt.token is present. It covers alert texts, main
			// action value, both button arrays, title and String bodies.
			if (!sm.isNull("encrypt")) {
				JSONObject encrypt = sm.getJSONObject("encrypt");
			
				if (!encrypt.isNull("token")) {
					if (SMManager.SECURITY_DECRYPTION_KEY != null && !SMManager.SECURITY_DECRYPTION_KEY.isEmpty()) {
						try {
							CryptographyHelper cryptographyHelper = new CryptographyHelper();
							
							cryptographyHelper.aes256Init(SMManager.SECURITY_DECRYPTION_KEY, encrypt.getString("token"));
							
							notificationTitle = cryptographyHelper.aes256Decrypt(notificationTitle);
							notificationBody = cryptographyHelper.aes256Decrypt(notificationBody);
							if (mainAction != null) {
								mainAction.value = cryptographyHelper.aes256Decrypt(mainAction.value);
							}
							
							if (notificationButtons != null) {
								for (SMNotificationButton notificationButton : notificationButtons) {
									notificationButton.label = cryptographyHelper.aes256Decrypt(notificationButton.label);
									notificationButton.value = cryptographyHelper.aes256Decrypt(notificationButton.value);
								}
							}
							
							title = cryptographyHelper.aes256Decrypt(title);
						
							if (body instanceof String) {
								body = cryptographyHelper.aes256Decrypt(body.toString());
							}
							
							if (buttons != null) {
								for (SMNotificationButton button : buttons) {
									button.label = cryptographyHelper.aes256Decrypt(button.label);
									button.value = cryptographyHelper.aes256Decrypt(button.value);
								}
							}
						} catch (Exception ex) {
							// Any failure during decryption replaces the visible texts with the
							// placeholder.
							setFakeValue();
						}
					} else {
						// No key is configured: the flag is set and placeholders are shown instead
						// of the encrypted text.
						needsDecryption = true;
						setFakeValue();
					}
				}
			}
		} catch (Exception ex) {
			SMLog.e("SM_SDK", ex.getMessage(), ex);
		}
	}
	
	/**
	 * Replaces visible texts with "(Encrypted)". A map-marker body is left as is, because only
	 * String bodies are replaced.
	 */
	void setFakeValue() {
		notificationTitle = "(Encrypted)";
		notificationBody = "(Encrypted)";
		if (notificationButtons != null) {
			for (SMNotificationButton notificationButton : notificationButtons) {
				notificationButton.label = "(Encrypted)";
			}
		}
		title = "(Encrypted)";
		if (body instanceof String) {
			body = "(Encrypted)";
		}
		if (buttons != null) {
			for (SMNotificationButton button : buttons) {
				button.label = "(Encrypted)";
				button.value = "(Encrypted)";
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		try {
			// Fields must be read in exactly the order writeExternal writes them. For example, a
			// 1.4 stream holds the Boolean flag (because it is below 1.5), then sound and badge,
			// then a logicalType that overrides the value taken from the flag.
			Double savedVersion = (Double)input.readObject();
			
			notificationTitle = (String)input.readObject();
			notificationBody = (String)input.readObject();
			title = (String)input.readObject();
			body = input.readObject();
			id = (String)input.readObject();
			type = (SMMessageType)input.readObject();
			receptionDate = (Long)input.readObject();
			buttons = (SMNotificationButton[]) input.readObject();
			data = (Hashtable<String, String>) input.readObject();
	
			if (savedVersion < 1.5) {
				if ((Boolean)input.readObject()) {
					logicalType = LogicalType.inAppMessage;
				} else {
					logicalType = LogicalType.push;
				}
			}
			
			sound = (String)input.readObject();
			badge = (Integer)input.readObject();
			
			if (savedVersion >= 1.4) {
				logicalType = (LogicalType)input.readObject();
			}
			
			if (savedVersion >= 1.5){
				mediaUrl = (String)input.readObject();
				mediaType = (String)input.readObject();
				notificationButtons = (SMNotificationButton[]) input.readObject();
				mainAction = (SMNotificationButton)input.readObject();
				displayType = (DisplayType)input.readObject();
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "NotificationMessage : error while deserializing", e);
		}
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Always writes the current layout, tagged with smVersion, with no Boolean flag; keep this
		// order in step with readExternal.
		output.writeObject(smVersion);
		output.writeObject(notificationTitle);
		output.writeObject(notificationBody);
		output.writeObject(title);
		output.writeObject(body);
		output.writeObject(id);
		output.writeObject(type);
		output.writeObject(receptionDate);
		output.writeObject(buttons);
		output.writeObject(data);
		output.writeObject(sound);
		output.writeObject(badge);
		output.writeObject(logicalType);
		
		output.writeObject(mediaUrl);
		output.writeObject(mediaType);
		output.writeObject(notificationButtons);
		output.writeObject(mainAction);
		output.writeObject(displayType);
	}
}
