/*
 * Keeps one shared instance that configures the SDK and sends its device updates (setInfo events)
 * and other events through the web service manager. start copies settings into static fields and
 * checks that the URL and both credentials are present. It then compares current device facts with
 * their stored copies and sends a setInfo; the first one goes through a callback that stores the
 * returned device id and fetches in-app content and messages. Opt-in state lives in the storage
 * manager as "true"/"false" strings, which the enable and disable methods switch before sending a
 * setInfo. Helper managers are built from the application field, so start with an application, or
 * setApplication, must come first.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.plotprojects.retail.android.Plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SMManager {
    /**
     * Storage keys for the device facts that start compares with their stored copies. STATUS_SENT
     * is written under FIRST_SET_INFO_STATUS once the first setInfo has returned a device id.
     */
    final String COUNTRY = "SMCountry";
    final String FIRST_LAUNCH = "FirstLaunch";
    final String FIRST_SET_INFO_STATUS = "SMFirstSetInfoStatus";
    final String SDK_VERSION = "SMSDKVersion";
    final String STATUS_SENT = "sent";
    final String SYSTEM_VERSION = "SMSystemVersion";
    final String TIME_ZONE = "SMTimeZone";

    // Broadcast identifier
    public static final String BROADCAST_DATA_BUTTON = "SMDataButton";
    public static final String BROADCAST_DATA_GCM_TOKEN = "SMDataGCMToken";
    public static final String BROADCAST_DATA_IN_APP_CONTENTS = "SMDataInAppContents";
    public static final String BROADCAST_DATA_IN_APP_MESSAGES = "SMDataInAppMessages";
    public static final String BROADCAST_EVENT_BUTTON_CLICKED = "SMEventButtonClicked";
    public static final String BROADCAST_EVENT_RECEIVED_GCM_TOKEN = "SMReceivedGCMToken";
    public static final String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS = "SMReceivedInAppContent";
    public static final String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE = "SMReceivedInAppMessage";

    @Deprecated
    public static final String BROADCAST_EVENT_RECEIVED_REMOTE_NOTIFICATION = "SMReceivedRemoteNotification";
    public static final String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION = "SMEventWillDisplayNotification";
    public static final String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION = "SMEventWillDismissNotification";

    /**
     * These paths begin with a slash, while start and continueReload strip any trailing slash from
     * WEB_SERVICE_URL.
     */
    static final String END_POINT_DEVICE_REGISTER = "/Devices/Register";
    static final String END_POINT_DEVICES = "/Devices";
    static final String END_POINT_MEDIA = "/Medias";
    static final String END_POINT_MESSAGE = "/IAM";
    static final String END_POINT_CONTENT = "/IAC";
    static final String END_POINT_EVENT = "/Events";
    static final String END_POINT_TRIGGERS = "/triggers";
    static final String END_POINT_REGION = "/regions";

    static final String PLATFORM_API_VERSION = "1.7";
    /**
     * Keys in the storage manager; the enabled flags hold the strings "true" or "false", and code
     * below treats a stored empty string as never set.
     */
    static final String PROPERTY_LOCATION_ENABLED = "SMLocationEnabled";
    static final String PROPERTY_LOCATION_PERMISSION = "SMLocationPermission";
    static final String PROPERTY_NOTIFICATION_ENABLED = "NotificationEnabled";
    static final String PROPERTY_REG_ID = "RegistrationID";
    static final String PROPERTY_EXTERNAL_ID = "SMExternalId";
    static final String PROPERTY_UNIQUE_ID = "SMUniqueID";
    static final String PROPERTY_REMOTE_MESSAGE_DISPLAY_TYPE = "SMAutomaticDisplay";
    static final String PROPERTY_IN_APP_MESSAGE_ENABLED = "InAppMessageEnabled";
    static final String PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE = "InAppMessageRefreshType";

    static final String TAG = "SM_SDK";

    public static final String VERSION_LIB = "2.0.1";
    /**
     * Process-wide configuration. start fills each of these only while it is still empty,
     * continueReload overwrites all of them, and fetchDecryptionKey sets the decryption key.
     */
    static String SECURITY_PRIVATE_KEY = "";
    static String SECURITY_PUBLIC_KEY = "";
    static String SECURITY_DECRYPTION_KEY = "";
    static String WEB_SERVICE_URL = "";
    static String GOOGLE_APPLICATION_ID = "";

    /**
     * Auto serves as "not chosen yet": start replaces it with the settings value, and later start
     * calls keep any non-Auto value.
     */
    static SMClearCache CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
    static SMInAppRefreshType IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;
    static SMInAppRefreshType IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
    static SMRemoteMessageDisplayType REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;
    static String userAgent;
    /**
     * firstSetInfoSent mirrors the stored FIRST_SET_INFO_STATUS. The geolocation methods do
     * nothing unless both geolocationActivated and plotApiStarted are true.
     */
    static boolean firstSetInfoSent = false;
    static boolean inAppContentActivated = false;
    static boolean inAppMessagesActivated = false;
    static boolean geolocationActivated = false;
    static boolean plotApiStarted = false;

    @Deprecated
    public static long MIN_TIME_BW_UPDATES = 15000;

    @Deprecated
    public static float MIN_DISTANCE_CHANGE_FOR_UPDATES = 5;

    @Deprecated
    public static boolean IS_LOCATIONTRACKER_ACTIF = false;

    @Deprecated
    public static boolean DISPLAY_ERROR_MESSAGE = false;

    public static boolean DEBUG = false;
    /**
     * Public and static, so the host app can assign its own activity class in place of the
     * default.
     */
    public static Class NOTIFICATION_ACTIVITY = SMNotificationActivity.class;

    /**
     * Non-final instance methods rather than direct calls, so a subclass in the same package can
     * override the time zone and OS release that start records.
     */
    TimeZone getTimeZone(){return TimeZone.getDefault();}
    String getSystemVersion(){return Build.VERSION.RELEASE;}

    /**
     * Eagerly created singleton; the constructor is package-private, so outside code goes through
     * getInstance.
     */
    private static final SMManager INSTANCE = new SMManager();

    /**
     * Null until start(settings, application) or setApplication assigns it; the lazy getters and
     * most error logging read it.
     */
    Application application;
    /**
     * correctlyStarted gates enableNotifications and enableInAppMessages. justStarted lets
     * registerDevice register only once per process.
     */
    boolean correctlyStarted;
    boolean justStarted = true;
    boolean noConnectivity = false;
    boolean geofencingStarted = false;
    /**
     * The large icon and the sound stay 0 until their setters run; the small icon defaults to the
     * SDK's own drawable.
     */
    int notificationLargeIconResource;
    int notificationSmallIconResource = R.drawable.ic_stat_name;
    int soundResource;
    /**
     * These four are created once and then reused; the other getters below build a fresh object on
     * every call.
     */
    private CacheManager cacheManager;
    private NotificationManager notificationManager;
    private StorageManager storageManager;
    private WebServiceManager webServiceManager;
    private InAppContentManager inAppContentManager;
    SMNotificationCallback notificationCallback;

    SMManager() {
    }

    /**
     * Built on first use with whatever application is set at that moment; a later setApplication
     * does not rebuild it.
     */
    StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = new StorageManager(application);
        }

        return storageManager;
    }

    /**
     * Same lazy pattern as the storage manager: one instance bound to the application present at
     * its first call.
     */
    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(application);
        }

        return webServiceManager;
    }

    /**
     * Unlike the cached managers, every call returns a new object bound to the given context.
     */
    RegistrationManager getRegistrationManager(Context context) {
        return new RegistrationManager(context);
    }

    ApplicationStateHandler getApplicationStateHandler() {
        return new ApplicationStateHandler();
    }

    /**
     * Fetched once from the application's system services and then reused for cancelling
     * notifications.
     */
    NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A fresh InAppMessageManager on each call, whereas getInAppContentManager hands out one
     * shared instance.
     */
    InAppMessageManager getInAppMessageManager() {
        return new InAppMessageManager();
    }

    InAppContentManager getInAppContentManager() {
        if (inAppContentManager == null) {
            inAppContentManager = new InAppContentManager();
        }
        return inAppContentManager;
    }

    PermissionManager getPermissionManager(Context context) {
        return new PermissionManager(context);
    }

    NotificationMessageDisplayer getNotificationMessageDisplayer(Activity activity) {
        return new NotificationMessageDisplayer(activity);
    }

    CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager(application);
        }
        return cacheManager;
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager(application);
    }

    /**
     * Factory used by setInAppContentAsSeen, giving a single place to build the opened event.
     */
    SMEventPushOpened getEventPushOpened(String actionId, Hashtable<String,String> data, SMInAppContent.DisplayMode displayMode) {
        return new SMEventPushOpened(actionId, data, displayMode);
    }

    ButtonFactory getButtonFactory(Context context) {
        return new ButtonFactory(context);
    }

    SMNotificationManager getSMNotificationManager() {
        return new SMNotificationManager(application);
    }

    /**
     * Retrieves the singleton instance of SM
     * @return the SM manager
     */
    public static SMManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts SM sdk with the provided settings.
     * Configure and trigger the first setInfo call if necessary
     * @param settings SDK settings (url and credentials)
     */
    public void start(SMSettings settings) {
        // Passes no application, so the application field must already be set by an earlier call,
        // or start fails on its first getString.
        start(settings, null);
    }

    /**
     * Starts SM sdk with the provided settings.
     * Configure and trigger the first setInfo call if necessary
     * @param settings SDK settings (url and credentials)
     */
    public void start(SMSettings settings, Application application) {
        try {
            SMLog.i(TAG, "Starting Melvarel SDK...");
            // Only the first start sets the URL, and any trailing slash is dropped, so a URL
            // ending in "api/" is stored ending in "api". Later start calls keep it; reload is the
            // path that replaces it.
            if (WEB_SERVICE_URL.equals("")) {
                if (settings.WebServiceUrl.endsWith("/")) {
                    WEB_SERVICE_URL = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length() - 1);
                } else {
                    WEB_SERVICE_URL = settings.WebServiceUrl;
                }
            }

            // Also checked for null, because continueReload copies the settings value as it is,
            // and that value may be null.
            if (GOOGLE_APPLICATION_ID == null || GOOGLE_APPLICATION_ID.equals("")) {
                GOOGLE_APPLICATION_ID = settings.GoogleApplicationId;
            }

            if (SECURITY_PUBLIC_KEY.equals("")) {
                SECURITY_PUBLIC_KEY = settings.ClientId;
            }

            if (SECURITY_PRIVATE_KEY.equals("")) {
                SECURITY_PRIVATE_KEY = settings.PrivateKey;
            }

            // Only an Auto lifespan is replaced; once start or reload has stored a concrete value,
            // later start calls leave it alone.
            if (CACHE_ITEM_LIFE_SPAN.equals(SMClearCache.Auto)) {
                CACHE_ITEM_LIFE_SPAN = settings.ClearCacheIntervalValue;
            }

            // A null refresh type in the settings keeps the current static value, rather than
            // clearing it.
            if (settings.InAppMessageRefreshType != null) {
                IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
            }

            if (settings.InAppContentRefreshType != null) {
                IN_APP_CONTENT_REFRESH_TYPE = settings.InAppContentRefreshType;
            }

            // start can only switch geolocation on; a false setting leaves a value that was true
            // before unchanged.
            if (settings.ConfigureGeolocation) {
                geolocationActivated = settings.ConfigureGeolocation;
            }

            // Unlike the fields above, the display type is overwritten on every start.
            REMOTE_MESSAGE_DISPLAY_TYPE = settings.RemoteMessageDisplayType;
            if (application != null) {
                this.application = application;
                // Each call that passes an application registers a new ApplicationStateHandler, so
                // two such calls register two handlers.
                this.application.registerActivityLifecycleCallbacks(getApplicationStateHandler());
            }

            // Requires the URL, client id and private key; the Google application id is not part
            // of this check.
            if (isCorrectlyStarted()) {
                correctlyStarted = true;
                SMLog.i(TAG, this.application.getString(R.string.sm_sdk_ok));
            } else {
                SMLog.d(TAG, this.application.getString(R.string.sm_error_sdk_not_ok));
            }

            // Created even when the credentials are incomplete, so the cache-based methods have a
            // manager to use.
            getCacheManager();
            if (correctlyStarted) {
                // The user agent is set first, before the retry and the setInfo below send any
                // request.
                setUserAgent();

                WebServiceManager manager = getWebServiceManager();
                // Asks the web service manager to retry its pending calls as soon as the
                // configuration is known.
                manager.retry();

                StorageManager storage = getStorageManager();
                HashMap<String, String> defaultInfos = new HashMap<>();
                // FIRST_LAUNCH is always "false", so it counts as changed only until it has been
                // stored once.
                defaultInfos.put(FIRST_LAUNCH, "false");
                defaultInfos.put(SDK_VERSION, getSDKVersion());
                defaultInfos.put(SYSTEM_VERSION, getSystemVersion());
                defaultInfos.put(COUNTRY, getDeviceManager().getLocal());
                // The time zone name is taken in English, so a change of device language alone
                // does not look like a new value.
                defaultInfos.put(TIME_ZONE, getTimeZone().getDisplayName(Locale.ENGLISH));

                PermissionManager permissionManager = getPermissionManager(this.application);
                // Whether fine-location permission is granted, stored as "true" or "false" like
                // the other facts.
                String locationPermission = permissionManager.hasPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }) ? "true" : "false";
                defaultInfos.put(PROPERTY_LOCATION_PERMISSION, locationPermission);
                // Keeps only the facts that differ from storage. On a fresh install nothing is
                // stored, so all six are returned.
                HashMap<String,String> infosToSend = checkStoredInfos(defaultInfos);

                // Read from storage rather than trusting the static flag, so every process launch
                // sees whether the first setInfo ever succeeded.
                firstSetInfoSent = storage.read(FIRST_SET_INFO_STATUS).equals(STATUS_SENT);

                // If the first setInfo never succeeded, it is sent again even when no fact
                // changed. Otherwise a plain setInfo goes out only when something changed. The
                // changed facts are written as soon as the event is handed over, not when a
                // response arrives.
                if (infosToSend.size() > 0 || !firstSetInfoSent) {
                    SMLog.i(TAG, "Sending setInfo...");
                    if (firstSetInfoSent) {
                        manager.sendEvent(new SMEventSetInfo());
                    } else {
                        executeFirstSetInfo();
                    }
                    storeNewInfos(infosToSend);
                } else {
                    SMLog.i(TAG, "Infos did not change, setInfo not sent.");
                    SMLog.i(TAG, "Currently stored token is: " + storage.read(PROPERTY_REG_ID));
                }

                // The token is requested on every successful start; its completion listener stores
                // it later through RegistrationManager.
                fetchFCMToken(this.application);

                // The stored in-app flag wins over the settings. "true" restores the stored
                // refresh type with valueOf, which needs the exact enum constant name that
                // enableInAppMessages wrote. A stored "" (never chosen) activates with the
                // settings type if one is given. "false" forces None.
                String inAppMessagesAllowed = storage.read(PROPERTY_IN_APP_MESSAGE_ENABLED);

                if (inAppMessagesAllowed.equals("true")) {
                    inAppMessagesActivated = true;
                    String messageRefreshType = storage.read(PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE);
                    IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.valueOf(messageRefreshType);
                } else if (inAppMessagesAllowed.equals("") && settings.InAppMessageRefreshType != null) {
                    inAppMessagesActivated = true;
                    IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
                } else if (inAppMessagesAllowed.equals("false")) {
                    IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
                }

                // Only ever switched on here, never cleared by start.
                if (settings.InAppContentRefreshType != null) {
                    inAppContentActivated = true;
                }

                // Both notification channels are created once the credentials check has passed.
                getSMNotificationManager().createDefaultNotificationChannel();
                getSMNotificationManager().createSilentNotificationChannel();
            }

        } catch (Exception ex) {
            // Any exception above leaves the SDK marked as not started, so the gated public
            // methods refuse to act.
            correctlyStarted = false;
            SMLog.e(TAG, this.application.getString(R.string.sm_error_sdk_not_ok), ex);
        }
    }

    /**
     * True only when the URL, client id and private key are each non-null and non-empty.
     */
    boolean isCorrectlyStarted() {
        return WEB_SERVICE_URL != null && !WEB_SERVICE_URL.equals("") && SECURITY_PUBLIC_KEY != null && !SECURITY_PUBLIC_KEY.equals("") && SECURITY_PRIVATE_KEY != null && !SECURITY_PRIVATE_KEY.equals(
                "");
    }

    /**
     * Devices at or above the version checked use the static default user agent; older ones build
     * a WebView and read its settings' user agent string instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void setUserAgent() {
        // When sending requests, the User Agent is needed
        if (DeviceManager.getAndroidVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SMManager.userAgent = WebSettings.getDefaultUserAgent(application);
        } else {
            WebView webView = new WebView(application);
            WebSettings webSettings = webView.getSettings();
            SMManager.userAgent = webSettings.getUserAgentString();
        }
    }

    /**
     * Returns only the entries whose new value differs from the stored one, and writes nothing
     * itself. If the stored country matches but the time zone changed, only the time zone is
     * returned. Each new value must be non-null, because equals is called on it.
     */
    HashMap<String, String> checkStoredInfos(HashMap<String, String> newInfoMap) {
        HashMap<String, String> changedInfos = new HashMap<>();

        StorageManager storage = getStorageManager();
        for (Map.Entry<String, String> entry : newInfoMap.entrySet()) {
            String value = entry.getValue();
            String storedValue = storage.read(entry.getKey());
            if (!value.equals(storedValue)) {
                changedInfos.put(entry.getKey(), value);
            }

        }
        return changedInfos;
    }

    /**
     * Writes each entry as it is; callers pass the output of checkStoredInfos, so unchanged keys
     * are not rewritten.
     */
    void storeNewInfos(HashMap<String, String> infoMap) {
        StorageManager storage = getStorageManager();
        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            storage.write(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sends the first setInfo call
     */
    void executeFirstSetInfo() {
        SMLog.d(TAG, "Sending first SetInfo...");
        final WebServiceManager manager = getWebServiceManager();
        SMEventSetInfo event = new SMEventSetInfo(new SMCallback() {
            @Override
            public void onSuccess(String data) {
                afterFirstSetInfo(data);
            }

            @Override
            public void onError(int errorId, Exception exception) {
            }
        }, true);

        manager.sendEvent(event);
    }

    /**
     * After the first setInfo call, save the returned deviceId, retry the pending calls
     * and fetch the in-app contents and messages
     *
     * @param data The data returned by the setInfo call
     */
    void afterFirstSetInfo(String data) {
        // Nothing is recorded unless the response holds a non-empty Id. After that the order is:
        // save the id and the sent status, retry pending calls, then fetch in-app content and
        // messages.
        StorageManager storage = getStorageManager();
        String deviceId = getDeviceIdFromJson(data);
        if (!deviceId.equals("")) {
            firstSetInfoSent = true;
            storage.write(PROPERTY_UNIQUE_ID, deviceId);
            storage.write(FIRST_SET_INFO_STATUS, STATUS_SENT);

            WebServiceManager manager = getWebServiceManager();

            manager.retry();

            getInAppContentManager().fetchNewContent(application);
            getInAppMessageManager().fetchNewMessages(application);

            // Class.forName is called before Plot is touched, so a missing library shows up as a
            // ClassNotFoundException that is caught, rather than an error at the Plot call.
            if (geolocationActivated && plotApiStarted) {
                try {
                    Class.forName("com.plotprojects.retail.android.Plot");
                    Plot.setStringSegmentationProperty("MelvarelId", deviceId);
                } catch (ClassNotFoundException ex) {
                    SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
                } catch (Exception ex) {
                    SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", ex);
                }
            }
        }
    }

    /**
     * Parses the json returned by the setInfo in order to retrieve the device id
     * @param jsonData The json data
     * @return The device Id
     */
    String getDeviceIdFromJson(String jsonData) {
        // Reads the top-level "Id" string. Malformed JSON or a missing key throws inside the try,
        // and then the empty string is returned.
        String id = "";
        try {
            JSONObject json = new JSONObject(jsonData);
            id = json.getString("Id");
        } catch (Exception ex) {
            SMLog.e(TAG, "Error while parsing the json returned by the SetInfo", ex);
        }
        return id;
    }

    /**
     * Request the decryption key used to decrypt the returned datas
     *
     * @param callback The callback to raise when the response is received
     */
    void fetchDecryptionKey(final SMCallback callback) {
        // The parsed key is stored in the static field before the caller's onSuccess runs. If
        // parsing fails, the stored key becomes empty and onSuccess still receives it.
        WebServiceManager manager = getWebServiceManager();
        manager.getSecurityKey(new SMCallback() {
            @Override
            public void onSuccess(String data) {
                SMManager.SECURITY_DECRYPTION_KEY = getDecryptionKeyFromJson(data);
                callback.onSuccess(SMManager.SECURITY_DECRYPTION_KEY);
            }

            @Override
            public void onError(int code, Exception ex) {
                SMLog.e(TAG, "Could not retrieve the security key", ex);
                callback.onError(code, ex);
            }
        });
    }

    /**
     * Parse the json returned by the decryption key call
     * @param jsonData The data to parse in json
     * @return The decryption key
     */
    String getDecryptionKeyFromJson(String jsonData) {
        // Reads "EncryptionKey"; on any parse failure it logs and returns the empty default.
        String encryptionKey = "";
        try {
            JSONObject json = new JSONObject(jsonData);
            encryptionKey = json.getString("EncryptionKey");
        } catch (Exception ex) {
            SMLog.e(TAG, "Error while parsing the json containing the security key", ex);
        }

        return encryptionKey;
    }

    /**
     * Fetch the FCM token.
     * Requires FirebaseInstanceId.getInstanceId() to be available
     */
    void fetchFCMToken(final Context context) {
        // The reflection checks make an old or missing Firebase raise an exception that the catch
        // handles. A missing class throws ClassNotFoundException; a class without getInstanceId
        // throws NoSuchMethodException. The token itself arrives later in the completion listener,
        // which stores it through a RegistrationManager built from this context.
        try {
            Class cls = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            cls.getMethod("getInstanceId");
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                SMLog.e(TAG, "Token not retrieved", task.getException());
                                return;
                            }

                            String token = task.getResult().getToken();
                            RegistrationManager registrationManager = getRegistrationManager(context);
                            registrationManager.storeRegistrationId(token);
                        }
                    });
        } catch (Exception ex) {
            SMLog.d(TAG, "Cannot retrieve token using FirebaseInstanceId.getInstanceId(), Firebase dependency probably too old");
        }
    }

    /**
     * Reloads SM sdk with the provided settings.
     * If the url is different, the stored event parameters are cleared and, when notifications
     * are enabled, they are disabled on the current platform before the new settings are applied.
     * @param settings SDK settings (url and credentials)
     */
    public void reload(final SMSettings settings, final Activity activity) {
        // Compares the settings URL with the stored URL, with and without a slash, so stored
        // "x/api" and new "x/api/" count as the same server.
        try {
            // WEB_SERVICE_URL is stored without the trailing slash that settings may carry.
            boolean webServiceChanged = !WEB_SERVICE_URL.equals(settings.WebServiceUrl) && !(WEB_SERVICE_URL + "/").equals(settings.WebServiceUrl);
            // Read before anything is changed, so it reflects the state on the current server.
            boolean notificationActivated = areNotificationEnabled();

            if (webServiceChanged) {
                // While notifications are on, they are first switched off on the old server. The
                // flag is written "false" and a setInfo is sent while WEB_SERVICE_URL still points
                // at the old server. Either callback then goes on with notificationActivated true,
                // so continueReload writes "true" again for the new server. The return stops a
                // second, synchronous continueReload.
                if (notificationActivated) {
                    StorageManager storage = getStorageManager();

                    // Clears the custom-event values that sendSMEvent compares against, so the
                    // first custom events sent to the new server are not skipped as unchanged.
                    SharedPreferences prefs = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.apply();

                    SMEventSetInfo event = new SMEventSetInfo();
                    storage.write(PROPERTY_NOTIFICATION_ENABLED, "false");
                    event.Callback = new SMCallback() {
                        @Override
                        public void onSuccess(String data) {
                            continueReload(settings, activity, true);
                        }

                        @Override
                        public void onError(int errorCode, Exception ex) {
                            continueReload(settings, activity, true);
                        }
                    };
                    getWebServiceManager().sendEvent(event);
                    return;
                }

                // Same clearing when notifications are off, after which the reload goes on right
                // away.
                SharedPreferences prefs = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
            }
            continueReload(settings, activity, notificationActivated);
        } catch (Exception ex) {
            this.correctlyStarted = false;
            SMLog.e(TAG, application.getString(R.string.sm_error_sdk_not_ok), ex);
        }
    }

    /**
     * The change flags are computed before the fields are overwritten, since afterwards they would
     * always compare equal. Every setting is then copied over without conditions, including null
     * refresh types, unlike start.
     */
    void continueReload(final SMSettings settings, Activity activity, boolean notificationActivated) {
        boolean securityClientIdChanged = !SECURITY_PUBLIC_KEY.equals(settings.ClientId);
        boolean webServiceChanged = !WEB_SERVICE_URL.equals(settings.WebServiceUrl) && !(WEB_SERVICE_URL + "/").equals(settings.WebServiceUrl);
        boolean googleAppIdChanged = (GOOGLE_APPLICATION_ID == null && settings.GoogleApplicationId != null) || (GOOGLE_APPLICATION_ID != null && !GOOGLE_APPLICATION_ID.equals(settings.GoogleApplicationId));
        StorageManager storage = getStorageManager();

        if (settings.WebServiceUrl.endsWith("/")) {
            WEB_SERVICE_URL = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length() - 1);
        } else {
            WEB_SERVICE_URL = settings.WebServiceUrl;
        }

        SECURITY_PUBLIC_KEY = settings.ClientId;
        SECURITY_PRIVATE_KEY = settings.PrivateKey;
        GOOGLE_APPLICATION_ID = settings.GoogleApplicationId;
        CACHE_ITEM_LIFE_SPAN = settings.ClearCacheIntervalValue;
        REMOTE_MESSAGE_DISPLAY_TYPE = settings.RemoteMessageDisplayType;
        IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
        IN_APP_CONTENT_REFRESH_TYPE = settings.InAppContentRefreshType;

        // With incomplete credentials it returns early, after the new values are already stored;
        // correctlyStarted is not set to false here.
        if (!isCorrectlyStarted()) {
            SMLog.d(TAG, application.getString(R.string.sm_error_sdk_not_ok));
            return;
        }

        correctlyStarted = true;
        SMLog.i(TAG, application.getString(R.string.sm_sdk_ok));

        // A new client id or server clears the events cache, restores the notification flag and
        // re-enables in-app messages with the new refresh type. It also sends a setInfo, unless
        // the Google id changed too, in which case the device registration below runs instead.
        if (securityClientIdChanged || webServiceChanged) {
            getCacheManager().clearEventsCache();

            if (notificationActivated) {
                storage.write(PROPERTY_NOTIFICATION_ENABLED, "true");
            }

            if (!googleAppIdChanged) {
                getWebServiceManager().sendEvent(new SMEventSetInfo());
            }

            enableInAppMessages(IN_APP_MESSAGES_REFRESH_TYPE);
        }

        // Clears the stored token before registering again. registerDevice acts only while
        // justStarted is still true.
        if (googleAppIdChanged) {
            storage.write(PROPERTY_REG_ID, "");
            registerDevice(activity);
        }
    }

    /**
     * Set the application.
     *
     * @param app The application to set.
     */
    public void setApplication(Application app) {
        // Only assigns the field. It registers no lifecycle callbacks, and managers that are
        // already cached keep the application they were built with.
        this.application = app;
    }

    /**
     * True from construction until registerDevice first gets past its id check.
     */
    boolean isItFirstTimeAfterAppStart() {
        return justStarted;
    }

    void setNotFirstTimeAfterAppStart() {
        justStarted = false;
    }

    /**
     * Register the application to GCM for notifications.
     *
     */
    @Deprecated
    public void registerDevice(Context context) {
        // Returns early for a null, empty or "0" id, and in that case justStarted stays true.
        if (GOOGLE_APPLICATION_ID == null || GOOGLE_APPLICATION_ID.equals("") || GOOGLE_APPLICATION_ID.equals("0")) {
            return;
        }

        try {
            // The flag is cleared before register runs, so an exception from register is only
            // logged and is not retried later in this process.
            if (isItFirstTimeAfterAppStart()) {
                SMLog.i(TAG, "Starting device registration to Cloud Messaging");
                setNotFirstTimeAfterAppStart();
                RegistrationManager registrationManager = getRegistrationManager(context);
                registrationManager.register();
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_registration_not_ok), ex);
        }
    }

    /**
     * Get the FirebaseRegistration Token.
     *
     * @return the stored Firebase registration token or empty string on error.
     */
    public String getGCMToken() {
        // Returns the stored token; if reading fails, it logs and returns the empty default.
        String token = "";
        try {
            StorageManager storage = getStorageManager();
            token = storage.read(PROPERTY_REG_ID);
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_getting_token), ex);
        }
        return token;
    }

    /**
     * Handles the intent of a received notification.
     * Displays the message or sends the opened event, then executes the clicked button or the main action.
     *
     * @param intent  The intent
     * @param context The context of the current activity.
     */
    public void checkAndDisplayMessage(Intent intent, Context context) {
        // Intents without a NotificationId are ignored, so this can be called for any intent the
        // activity receives.
        String notificationId = intent.getStringExtra("NotificationId");
        if (notificationId != null && !notificationId.equals(""))
        {
            // An activity relaunched from the recent-apps list gets its old intent back, so
            // returning here stops the same notification from being handled twice.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                return;
            }
            NotificationManager notificationManager = getNotificationManager();
            // Cancels the notification that has this id as its tag and 0 as its numeric id.
            notificationManager.cancel(notificationId, 0);
            Bundle extras = intent.getExtras();
            try {
                NotificationMessage message = new NotificationMessage(extras);
                String buttonId = extras.getString("buttonId", "");
                // The message is displayed only when DisplayMessage is set and no button was
                // pressed, and the context must then be an Activity for the cast. Otherwise an
                // opened event is sent directly.
                if (extras.getBoolean("DisplayMessage") && buttonId.equals("")) {
                    NotificationMessageDisplayer messageDisplayer = getNotificationMessageDisplayer((Activity)context);
                    messageDisplayer.displayMessage(message);
                } else {
                    WebServiceManager manager = getWebServiceManager();
                    SMEventPushOpened event = new SMEventPushOpened(message.id, message.logicalType, message.data);
                    manager.sendEvent(event);
                }

                // A deep link only sends a button click event
                if (!buttonId.equals("") && message.notificationButtons != null) {
                    // Acts on the first button whose id matches and then stops; if no button
                    // matches, no action runs.
                    for(SMNotificationButton button : message.notificationButtons) {
                        if (button.id.equals(buttonId)) {
                            if (button.action == ButtonFactory.BUTTON_ACTION_DEEP_LINK) {
                                SMEventButtonClick event = new SMEventButtonClick(buttonId, button.label, message.id, BaseMessage.LogicalType.push, message.data, button.data);
                                getWebServiceManager().sendEvent(event);
                            } else {
                                ButtonFactory buttonFactory = getButtonFactory(context);
                                buttonFactory.onButtonClick(button, message);
                            }
                            break;
                        }
                    }
                } else if (message.mainAction != null && message.mainAction.action != ButtonFactory.BUTTON_ACTION_DEEP_LINK) {
                    ButtonFactory buttonFactory = getButtonFactory(context);
                    buttonFactory.onButtonClick(message.mainAction, message);
                } else if (message.mainAction != null) {
                    SMEventButtonClick event = new SMEventButtonClick("", "", message.id, BaseMessage.LogicalType.push, message.data, null);
                    getWebServiceManager().sendEvent(event);
                }

                // Removing the extras means that if the same intent is handled again, no
                // NotificationId is found and the method returns at once.
                intent.replaceExtras((Bundle) null);
            } catch (Exception ex) {
                SMLog.e(TAG, application.getString(R.string.sm_error_display_message), ex);
            }
        }
    }

    /**
     * Indicates to the Melvarel backend that the user enabled the notifications.
     */
    public void enableNotifications() {
        // Gated on correctlyStarted, and idempotent: a setInfo is sent only when the stored flag
        // is not already "true".
        try {
            if (correctlyStarted) {
                StorageManager storage = getStorageManager();
                String notificationEnabled = storage.read(PROPERTY_NOTIFICATION_ENABLED);
                if (!notificationEnabled.equals("true")) {
                    SMLog.i(TAG, "Enabling notifications...");
                    storage.write(PROPERTY_NOTIFICATION_ENABLED, "true");
                    WebServiceManager manager = getWebServiceManager();
                    manager.sendEvent(new SMEventSetInfo());
                } else {
                    SMLog.i(TAG, "Notifications already enabled.");
                }
            } else {
                SMLog.d(TAG, application.getString(R.string.sm_error_sdk_not_ok));
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_enabling_notifications), ex);
        }
    }

    /**
     * Indicates to the Melvarel backend that the user disabled the notifications.
     */
    public void disableNotifications() {
        // Unlike enableNotifications, this does not check correctlyStarted.
        try {
            StorageManager storage = getStorageManager();
            String notificationEnabled = storage.read(PROPERTY_NOTIFICATION_ENABLED);
            if (notificationEnabled.equals("true")) {
                SMLog.i(TAG, "Disabling notifications...");
                storage.write(PROPERTY_NOTIFICATION_ENABLED, "false");
                WebServiceManager manager = getWebServiceManager();
                manager.sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "Notifications already disabled.");
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_disabling_notifications), ex);
        }
    }

    /**
     * Indicates if notifications are enabled or not in the Melvarel backend.
     */
    public boolean areNotificationEnabled() {
        // Anything other than a stored "true", including a read failure, gives false.
        boolean enabled = false;
        try {
            StorageManager storage = getStorageManager();
            String notificationEnabled = storage.read(PROPERTY_NOTIFICATION_ENABLED);
            enabled = notificationEnabled.equals("true");
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_getting_notification_status), ex);
        }

        return enabled;
    }

    /**
     * Set the resource for the small icon to show when a SM remote message is received.
     */
    public void setNotificationSmallIcon(int resource) {
        this.notificationSmallIconResource = resource;
    }

    /**
     * Gets the resource for the small icon to show when a SM remote message is received.
     * @return resource to the icon
     */
    public int getNotificationSmallIcon() {
        return this.notificationSmallIconResource;
    }

    /**
     * Set the resource for the large icon to show when a SM remote message is received.
     */
    public void setNotificationLargeIcon(int resource) {
        this.notificationLargeIconResource = resource;
    }

    /**
     * Gets the large icon to show when a SM remote message is received.
     * Returns null if the resource could not be decoded.
     */
    public Bitmap getNotificationLargeIcon() {
        // Decodes the stored resource id on every call; BitmapFactory returns null when the
        // resource cannot be decoded.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(this.application.getResources(), notificationLargeIconResource);
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_decoding_notification_icon), ex);
        }
        return bitmap;
    }

    @Deprecated
    public void setNotificationCallback(SMNotificationCallback callback) {
        notificationCallback = callback;
    }

    SMNotificationCallback getNotificationCallback() {
        return notificationCallback;
    }

    public void displayLastReceivedRemotePushNotification(Activity activity) {
        try {
            CacheManager cacheManager = getCacheManager();
            // Reads the latest notification from the cache; when there is none, nothing is
            // displayed.
            NotificationMessage message = cacheManager.getLatestNotification();
            if (message != null) {
                NotificationMessageDisplayer messageDisplayer = getNotificationMessageDisplayer(activity);
                messageDisplayer.displayMessage(message);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_display_message), ex);
        }
    }

    public HashMap<String, String> getLastRemotePushNotification() {
        // Returns null, not an empty map, when no notification is cached or reading fails.
        HashMap<String, String> infos = null;
        try {
            CacheManager cacheManager = getCacheManager();
            NotificationMessage message = cacheManager.getLatestNotification();
            if (message != null) {
                infos = new HashMap<String, String>();
                infos.put("id", message.id);
                infos.put("title", message.notificationTitle);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_getting_last_notification), ex);
        }
        return infos;
    }

    public SMRemoteMessageDisplayType getRemoteMessagesDisplayType() {
        return REMOTE_MESSAGE_DISPLAY_TYPE;
    }

    void setSound(int resource) {
        soundResource = resource;
    }

    int getSound() {
        return soundResource;
    }

    /**
     * Enables in-app messaging.
     */
    public void enableInAppMessages(SMInAppRefreshType refreshType) {
        // The flag write and the opt-out and setInfo events happen only on the change from not
        // enabled to enabled. The refresh type is stored and messages are fetched on every call.
        // So calling again with a new type, for example None after a timed type, only updates the
        // type and fetches again.
        try {
            if (correctlyStarted) {
                StorageManager storage = getStorageManager();
                String inAppEnabled = storage.read(PROPERTY_IN_APP_MESSAGE_ENABLED);
                if (!inAppEnabled.equals("true")) {
                    SMLog.i(TAG, "Enabling In-App messages..");
                    WebServiceManager manager = getWebServiceManager();
                    storage.write(PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                    manager.sendEvent(new SMEventInAppOptOut());
                    manager.sendEvent(new SMEventSetInfo());
                } else {
                    SMLog.i(TAG, "In-App messages already enabled.");
                }

                // Stored with toString, which is the exact form start later reads back with
                // valueOf.
                storage.write(PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, refreshType.toString());
                inAppMessagesActivated = true;
                SMManager.IN_APP_MESSAGES_REFRESH_TYPE = refreshType;
                InAppMessageManager messageManager = getInAppMessageManager();
                messageManager.fetchNewMessages(application);
            } else {
                SMLog.d(TAG, application.getString(R.string.sm_error_sdk_not_ok));
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_enabling_iam), ex);
        }
    }

    /**
     * Indicates if in-app messaging is enabled.
     */
    public boolean areInAppMessagesEnabled() {
        // Anything other than a stored "true", including a read failure, gives false.
        boolean enabled = false;
        try {
            StorageManager storage = getStorageManager();
            String inAppEnabled = storage.read(PROPERTY_IN_APP_MESSAGE_ENABLED);
            enabled = inAppEnabled.equals("true");
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_getting_iam_status), ex);
        }
        return enabled;
    }

    /**
     * Disables in-app messaging.
     */
    public void disableInAppMessages() {
        // Works even before start succeeds. When enabled, it resets the refresh type to None in
        // storage and in memory, then sends the same two events as enableInAppMessages.
        try {
            StorageManager storage = getStorageManager();
            WebServiceManager manager = getWebServiceManager();
            String inAppEnabled = storage.read(PROPERTY_IN_APP_MESSAGE_ENABLED);

            if (inAppEnabled.equals("true")) {
                SMLog.i(TAG, "Disabling In-App messages...");
                storage.write(PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                storage.write(PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, SMInAppRefreshType.None.toString());
                inAppMessagesActivated = false;
                IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
                manager.sendEvent(new SMEventInAppOptOut());
                manager.sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "In-App messages already disabled.");
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_disabling_iam), ex);
        }

    }

    /**
     * Display an in-App message.
     * @param messageId The id of the message.
     * @param context The activity.
     */
    public void displayMessage(String messageId, Activity context) {
        // Looks up and displays the message by id through a fresh InAppMessageManager; failures
        // are only logged.
        try {
            InAppMessageManager inAppManager = getInAppMessageManager();
            inAppManager.displayMessageById(messageId, context);
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_display_message), ex);
        }
    }

    /**
     * Get the usable in-App contents corresponding to the criterias.
     * @param criteria, Criteria to match.
     * @param type, Type of the InAppContent.
     * @param count, Number to return.
     * @return Usable contents.
     */
    public ArrayList<SMInAppContent> getInAppContents(String criteria, SMContentType type, int count) {
        // Never returns null: any exception turns into an empty list.
        ArrayList<SMInAppContent> contents;
        try {
            InAppContentManager manager = getInAppContentManager();
            contents = manager.getUsableContent(criteria, type, count);
        } catch (Exception ex) {
            contents = new ArrayList<>();
            SMLog.e(TAG, application.getString(R.string.sm_error_iac_get_contents), ex);
        }

        return contents;
    }

    /**
     * Mark an InAppContent as seen
     * @param content The in-app content to mark
     */
    public void setInAppContentAsSeen(SMInAppContent content) {
        // Already-seen content is skipped, so the opened event is sent at most once per content
        // object that reaches this point unseen.
        try {
            if (!content.seen) {
                InAppContentManager manager = getInAppContentManager();
                manager.markAsSeen(content);
                SMEventPushOpened event = getEventPushOpened(content.id, content.data, content.displayMode);
                WebServiceManager webManager = getWebServiceManager();
                webManager.sendEvent(event);
            }
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_iac_mark_seen), ex);
        }
    }

    /**
     * Execute the link action of a In-App content
     * @param context The context
     * @param link The link
     * @param content The message
     */
    public void executeLinkAction(Context context, SMLink link, SMInAppContent content) {
        // Hands the link and its content to a new ButtonFactory; any failure is only logged.
        try {
            ButtonFactory factory = getButtonFactory(context);
            factory.onButtonClick(link, content);
        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_iac_execute_link), ex);
        }
    }

    /**
     * Enable geolocation / SmartGeofencing through the PlotProjects API and send a setInfo.
     * WARNING: This method will not enable the geolocation if it wasn't activated on 'SMSettings' when starting the SDK.
     */
    public void enableGeolocation() {
        // Writes "1" under the same key as PROPERTY_LOCATION_ENABLED, and sends a setInfo only
        // when Plot was actually off before.
        if (geolocationActivated && plotApiStarted) {
            try {
                Class.forName("com.plotprojects.retail.android.Plot");
                if (!Plot.isEnabled()) {
                    Plot.enable();
                    SMLog.i(TAG, "Geolocation enabled");
                    StorageManager storage = getStorageManager();
                    storage.write("SMLocationEnabled", "1");
                    SMEventSetInfo event = new SMEventSetInfo();
                    getWebServiceManager().sendEvent(event);
                }
            } catch (ClassNotFoundException ex) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception ex) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", ex);
            }
        } else {
            SMLog.d(TAG, "WARNING: You cannot enable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }
    }

    /**
     * Disable geolocation / SmartGeofencing through the PlotProjects API and send a setInfo.
     * WARNING: This method will not disable the geolocation if it wasn't activated on 'SMSettings' when starting the SDK.
     */
    public void disableGeolocation() {
        // The mirror of enableGeolocation: it writes "0" and sends a setInfo only when Plot was
        // on.
        if (geolocationActivated && plotApiStarted) {
            try {
                Class.forName("com.plotprojects.retail.android.Plot");
                if (Plot.isEnabled()) {
                    Plot.disable();
                    SMLog.i(TAG, "Geolocation disabled");
                    StorageManager storage = getStorageManager();
                    storage.write("SMLocationEnabled", "0");
                    SMEventSetInfo event = new SMEventSetInfo();
                    getWebServiceManager().sendEvent(event);
                }
            } catch (ClassNotFoundException ex) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception ex) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", ex);
            }
        } else {
            SMLog.d(TAG, "WARNING: You cannot disable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }
    }

    /**
     * Is the geolocation enabled?
     * WARNING: This will always return false if the geolocation wasn't activated on 'SMSettings' when starting the SDK.
     * @return if the geolocation is currently enabled.
     */
    public boolean isGeolocationEnabled() {
        // Returns false when the geolocation flags are off or the Plot class cannot be loaded.
        if (geolocationActivated && plotApiStarted) {
            try {
                Class.forName("com.plotprojects.retail.android.Plot");
                return Plot.isEnabled();
            } catch (ClassNotFoundException ex) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception ex) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", ex);
            }
        }
        return false;
    }

    /**
     * @deprecated Replaced by sendSMEvent(...)
     * Sends a user tracking event to the Melvarel Marketing Platform
     *
     * @param event The event to send.
     */
    @Deprecated
    public void sendEvent(SMEvent event) {
        // Sends without the deduplication or exception handling of sendSMEvent.
        WebServiceManager manager = getWebServiceManager();
        manager.sendEvent(event);
    }

    /**
     * Custom events with data are sent only if at least one value differs from the last one kept
     * in "SMEventParams". Sending {"color":"red"} twice skips the second call; {"color":"blue"} is
     * then sent and stored. An empty map, or values that are all "" and were never stored, count
     * as unchanged and are skipped.
     */
    public void sendSMEvent(SMEvent event) {
        try {
            if (event.Action == SMEventActionEnum.UserCustomEvent && event.Data != null) {
                boolean eventIsIdentical = true;
                SharedPreferences prefs = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                for (Map.Entry<String, String> entry : event.Data.entrySet()) {
                    String value = entry.getValue();
                    String prefValue = prefs.getString(entry.getKey(), "");
                    if (!value.equals(prefValue)) {
                        eventIsIdentical = false;
                        editor.putString(entry.getKey(), value);
                    }
                }
                if (eventIsIdentical) {
                    SMLog.i(SMManager.TAG, "No value changed since the last time they were sent so this custom event will not be sent");
                    return;
                }
                // Changed values are saved only when the event is actually sent, so a skipped call
                // leaves the stored values as they were.
                editor.apply();
            }
            WebServiceManager manager = getWebServiceManager();
            manager.sendEvent(event);

        } catch (Exception ex) {
            SMLog.e(TAG, application.getString(R.string.sm_error_sending_event), ex);
        }
    }

    /**
     * Updating any of your infos will trigger a new setInfo with the updated information
     */
    public void sendDeviceInfos(SMDeviceInfos deviceInfos) {
        // Only ExternalId is tracked. It is stored before the setInfo is sent, and a null
        // deviceInfos does nothing.
        if (deviceInfos != null) {
            try {
                HashMap<String, String> infos = new HashMap<>();
                infos.put(PROPERTY_EXTERNAL_ID, deviceInfos.ExternalId);
                HashMap<String, String> hashData = checkStoredInfos(infos);

                if (hashData.size() > 0) {
                    storeNewInfos(hashData);
                    SMEventSetInfo event = new SMEventSetInfo();
                    WebServiceManager manager = getWebServiceManager();
                    manager.sendEvent(event);
                }
            } catch (Exception ex) {
                SMLog.e(TAG, application.getString(R.string.sm_error_sending_event), ex);
            }
        }
    }

    String getSDKVersion() {
        return VERSION_LIB;
    }

    /**
     * Deprecated overload that does nothing.
     */
    @Deprecated
    public void sendDeviceInfos() {}

}
