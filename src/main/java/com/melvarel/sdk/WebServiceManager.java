/*
 * Turns SDK events and queries into HTTP calls to the platform. sendEvent decides whether an event
 * can go out, based on the stored device id, or must wait in the events cache. send picks the body
 * and the end point, and request does the network work on the shared executor and then posts the
 * result to the main looper. retry empties the cache once a device id exists. The GET helpers pass
 * a null body, so only send writes a request body.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the platform. Requests run one after the other off the main thread and their callbacks
 * run on the main thread. Each request carries a JSON Web Token signed with the private key.
 */
class WebServiceManager {
    /**
     * Shared by every instance, so events go out in the order they were handed over.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Events are sent with their own fields: the callback and the version numbers stay out, and
     * media bytes travel as Base64.
     */
    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // The match is by name, so a field called smVersion in any serialized class is
                    // dropped.
                    return field.getName().equals("smVersion") || field.getDeclaredClass() == SMCallback.class;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No class is skipped as a whole; only the fields above are.
                    return false;
                }
            })
            .registerTypeAdapter(byte[].class, new JsonSerializer<byte[]>() {
                @Override
                public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
                    // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                    // JSON string.
                    return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
                }
            })
            .create();

    private final Context context;
    /**
     * Used both by sendEvent to defer its work and by request to deliver callbacks on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    WebServiceManager(Context context) {
        this.context = context;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    StorageManager getStorageManager() {
        // A new StorageManager is built over the stored context on each call.
        return new StorageManager(context);
    }

    /**
     * sendEvent and retry both check this id for emptiness before sending.
     */
    String getDeviceId() {
        return getStorageManager().read(SMManager.PROPERTY_UNIQUE_ID);
    }

    /**
     * Handled on the main thread after the caller's current work, so the infos a caller stores
     * right after handing over a setInfo are the ones sent. Until the first setInfo has stored a
     * device id, and whenever sending fails, the event waits in the events cache for retry(); the
     * first setInfo itself is never cached, since start sends it again.
     */
    void sendEvent(final SMEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Worked out once, because the error callback below needs the same answer.
                final boolean firstSetInfo = event instanceof SMEventSetInfo && ((SMEventSetInfo) event).firstSetInfo;
                // When the device is not registered, the event is cached and nothing is sent; the
                // caller's callback gets error code 0.
                if (!firstSetInfo && getDeviceId().equals("")) {
                    getSMManager().getCacheManager().addToEventsCache(event);
                    if (event.Callback != null)
                        event.Callback.onError(0, new Exception("The device is not registered yet, the event is kept for later"));
                    return;
                }

                // Wraps the caller's callback, so that a failure caches the event before the
                // caller hears of it.
                send(event, new SMCallback() {
                    @Override
                    public void onSuccess(String data) {
                        if (event.Callback != null)
                            event.Callback.onSuccess(data);
                    }

                    @Override
                    public void onError(int code, Exception ex) {
                        SMLog.e("SM_SDK", "Event " + event.Action + " not sent", ex);
                        // Reaching onError means the request went out and failed; the event is
                        // cached so that retry sends it again.
                        if (!firstSetInfo)
                            getSMManager().getCacheManager().addToEventsCache(event);
                        if (event.Callback != null)
                            event.Callback.onError(code, ex);
                    }
                });
            }
        });
    }

    /**
     * Sends the cached events again, once the device id is known. Each one that goes through
     * leaves the cache; the others stay with one more try counted.
     */
    void retry() {
        if (getDeviceId().equals(""))
            return;

        final CacheManager cacheManager = getSMManager().getCacheManager();
        // Works on a snapshot, so events cached after this point wait for the next retry.
        for (final SMEvent event : new ArrayList<>(cacheManager.getEventsCache())) {
            // The count rises on every retry, whatever the outcome; on failure saveEventsCache
            // persists the new count.
            event.tryCount++;
            // All of the cached events are queued at once, and the single-thread executor sends
            // them one at a time in cache order.
            send(event, new SMCallback() {
                @Override
                public void onSuccess(String data) {
                    cacheManager.removeFromEventsCache(event);
                }

                @Override
                public void onError(int code, Exception ex) {
                    // A failed event stays in the cache; only the changed try count is saved.
                    cacheManager.saveEventsCache();
                }
            });
        }
    }

    void sendMedia(SMEventMedia event) {
        // No separate path: send picks the media end point when the event carries media.
        sendEvent(event);
    }

    void getSecurityKey(SMCallback callback) {
        // Uri.encode escapes the device id so that it fits in a single path segment.
        request("GET", SMManager.END_POINT_DEVICES + "/" + Uri.encode(getDeviceId()), null, callback);
    }

    void getContent(SMCallback callback) {
        request("GET", SMManager.END_POINT_CONTENT, null, callback);
    }

    void getMessageById(String messageId, SMCallback callback) {
        request("GET", SMManager.END_POINT_MESSAGE + "/" + Uri.encode(messageId), null, callback);
    }

    void getMessagesAfterDate(SMCallback callback) {
        request("GET", SMManager.END_POINT_MESSAGE, null, callback);
    }

    void getMessagesAfterDate(long date, SMCallback callback) {
        // The date is added as a raw number; for example, 1500 gives END_POINT_MESSAGE plus
        // "?since=1500".
        request("GET", SMManager.END_POINT_MESSAGE + "?since=" + date, null, callback);
    }

    /**
     * setInfo carries the stored device infos; other events their own fields and the device id.
     */
    void send(SMEvent event, SMCallback callback) {
        JsonObject body;
        String endPoint;
        if (event instanceof SMEventSetInfo) {
            // setInfo does not serialize its own fields; the body is built from storage at send
            // time.
            body = getDeviceInfos();
            endPoint = ((SMEventSetInfo) event).firstSetInfo ? SMManager.END_POINT_DEVICE_REGISTER : SMManager.END_POINT_DEVICES;
        } else {
            // GSON applies the exclusion rule and the Base64 adapter; addProperty then adds
            // DeviceId, replacing any DeviceId the event already has.
            body = GSON.toJsonTree(event).getAsJsonObject();
            body.addProperty("DeviceId", getDeviceId());
            // A media event with null media goes to the plain event end point.
            endPoint = (event instanceof SMEventMedia && ((SMEventMedia) event).media != null) ? SMManager.END_POINT_MEDIA : SMManager.END_POINT_EVENT;
        }
        request("POST", endPoint, body.toString(), callback);
    }

    JsonObject getDeviceInfos() {
        SMManager manager = getSMManager();
        StorageManager storage = getStorageManager();
        // Twelve stored keys, each sent under its own name with the value read from storage.
        String[] keys = new String[]{manager.FIRST_LAUNCH, manager.SDK_VERSION, manager.SYSTEM_VERSION,
                manager.COUNTRY, manager.TIME_ZONE, SMManager.PROPERTY_LOCATION_PERMISSION,
                SMManager.PROPERTY_LOCATION_ENABLED, SMManager.PROPERTY_REG_ID,
                SMManager.PROPERTY_NOTIFICATION_ENABLED, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED,
                SMManager.PROPERTY_EXTERNAL_ID, SMManager.PROPERTY_UNIQUE_ID};

        JsonObject infos = new JsonObject();
        for (String key : keys)
            infos.addProperty(key, storage.read(key));
        // Together with the twelve keys above, this makes thirteen properties.
        infos.addProperty("Guid", new DeviceManager(context).getGuid());
        return infos;
    }

    /**
     * A reply outside 2xx reaches onError with its status; an unreachable platform also sets
     * noConnectivity, which the connectivity broadcast clears with a retry.
     */
    void request(final String method, String endPoint, final String body, final SMCallback callback) {
        // The URL is built on the calling thread from the current WEB_SERVICE_URL.
        final String url = SMManager.WEB_SERVICE_URL + endPoint;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If the request fails before any response, code stays 0 and reply stays empty.
                int code = 0;
                String reply = "";
                Exception error = null;
                HttpURLConnection connection = null;
                try {
                    // A fresh token is made for each request, signed over this URL and method.
                    String token = new CryptographyHelper().getJsonWebToken(SMManager.SECURITY_PRIVATE_KEY, SMManager.SECURITY_PUBLIC_KEY, url, method);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    connection.setRequestProperty("Accept", "application/json");
                    if (SMManager.userAgent != null)
                        connection.setRequestProperty("User-Agent", SMManager.userAgent);
                    if (body != null) {
                        // setDoOutput must be called before getOutputStream, which opens the body
                        // for writing.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }

                    code = connection.getResponseCode();
                    // Status codes below 400 are read from the input stream and the rest from the
                    // error stream. A 304, for example, is read from the input stream but still
                    // counts as an error at the next check.
                    reply = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    if (code < 200 || code > 299)
                        error = new Exception("The platform answered " + code + " to " + method + " " + url + ": " + reply);
                } catch (IOException ex) {
                    // Only an I/O failure marks noConnectivity; a reply outside 2xx leaves it
                    // unchanged.
                    getSMManager().noConnectivity = true;
                    error = ex;
                } finally {
                    // The connection is closed on every path, whether the request succeeded or
                    // failed.
                    if (connection != null)
                        connection.disconnect();
                }

                // Final copies are needed so the posted Runnable can capture the outcome.
                final int finalCode = code;
                final String finalReply = reply;
                final Exception finalError = error;
                // Exactly one of onSuccess and onError runs, on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null)
                            callback.onSuccess(finalReply);
                        else
                            callback.onError(finalCode, finalError);
                    }
                });
            }
        });
    }

    static String read(InputStream stream) throws IOException {
        // getErrorStream may give null, for example when the reply has no body; that case reads as
        // an empty string.
        if (stream == null)
            return "";

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Bytes are collected in 4096-byte chunks and decoded only once at the end, so a UTF-8
        // character split across two chunks still decodes correctly.
        for (int n; (n = stream.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        stream.close();
        return bytes.toString("UTF-8");
    }
}
