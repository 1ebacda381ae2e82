/*
 * Keeps the SDK's in-memory caches and mirrors them to private files through StorageManager:
 * in-app messages by id, in-app content grouped by category, pending events and the latest
 * notification. init must run first. It sets the context, picks how long in-app messages live, and
 * loads every cache from disk with empty fallbacks. It also prunes expired messages if the last
 * prune is more than a day old. Message, event and notification changes are written back at once,
 * while content changes stay in memory until saveInAppContentCache is called. Read and write
 * failures are logged rather than thrown.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// This class manages the cache of the SDK

class CacheManager {
    final static String EVENTS_CACHE = "SMEventsCache";
    final static String TRIGGER_CACHE = "SMTriggerCache";
    final static String REGION_CACHE = "SMRegionCache";
    final static String NOTIFICATIONS_CACHE = "SMNotificationsCache";
    final static String IN_APP_MESSAGES_CACHE = "SMInAppMessagesCache";
    final static String IN_APP_CONTENT_CACHE = "SMInAppContentCache";
    final static String LAST_CLEAR_TIME = "SMLastClearTime";

	/**
	 * One day in milliseconds, the least gap between two prunes checked by isLastClearTooOld.
	 */
	final private long CLEAR_INTERVAL = 86400000; // 24 * 3600 * 1000

    Context context;
    private StorageManager storageManager;
    /**
     * Resolved once in init; None turns off both storing and pruning of in-app messages.
     */
    SMClearCache itemLifeSpan;

    HashMap<String, InternalInAppMessage> inAppMessagesCache;
    HashMap<String, ArrayList<SMInAppContent>> inAppContentCache;

    ArrayList<SMEvent> eventsCache;
    NotificationMessage latestNotification;

    /**
     * Leaves every field null, so init(context) must be called before any other method.
     */
    public CacheManager() {};

    public CacheManager(Context context) {
        init(context);
    }

    StorageManager getStorageManager() {
        if (storageManager == null)
            storageManager = new StorageManager(context);

        return storageManager;
    }

    Date getDate() {
        return new Date();
    }

    void init(Context context) {
        this.context = context;

        // The life span is set before loading and pruning, because clearInAppMessageCache reads
        // it.
        itemLifeSpan = getItemLifeSpan();
        loadCache();

        // Old objects are removed at most once a day
        if (isLastClearTooOld())
            clearInAppMessageCache();
    }

    SMClearCache getItemLifeSpan() {
        // Auto becomes Week when in-app messages are on and Day otherwise; any other setting is
        // used as is.
        if (SMManager.CACHE_ITEM_LIFE_SPAN == SMClearCache.Auto) {
            if (SMManager.inAppMessagesActivated)
                return SMClearCache.Week;
            else
                return SMClearCache.Day;
        }

        return SMManager.CACHE_ITEM_LIFE_SPAN;
    }

    void loadCache() {
        StorageManager sm = getStorageManager();

        // Raw class literals are passed, so the loaded map or list is cast unchecked to its
        // generic type.
        inAppMessagesCache = loadSingleCache(HashMap.class, IN_APP_MESSAGES_CACHE);
        inAppContentCache = loadSingleCache(HashMap.class, IN_APP_CONTENT_CACHE);

        eventsCache = loadSingleCache(ArrayList.class, EVENTS_CACHE);

        try {
            // The notification has no empty default: a missing or unreadable file leaves it null.
            latestNotification = (NotificationMessage) sm.readFromPrivateFile(NOTIFICATIONS_CACHE);
        } catch (Exception e) {
            latestNotification = null;
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_reading_cache), e);
        }
    }

    <T> T loadSingleCache(Class<T> cacheClass, String key) {
        // When the file is missing or unreadable, a new instance from the class's no-arg
        // constructor is used instead. Null is returned only if that also fails.
        T cache = null;
        try {
            cache = (T) getStorageManager().readFromPrivateFile(key);
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_reading_cache), e);
        }

        if (cache == null) {
            try {
                cache = cacheClass.newInstance();
            } catch (Exception e) {
                SMLog.e("SM_SDK", context.getString(R.string.sm_error_instantiating_cache_object), e);
            }
        }
        return cache;
    }

    boolean isLastClearTooOld() {
        String lastClearString = getStorageManager().read(LAST_CLEAR_TIME);
        // An empty stored time counts as too old, so the first init prunes and records a time.
        // Example: stored 1000 and now 86401001 give a gap of 86400001, just over CLEAR_INTERVAL,
        // so the result is true.
        return (TextUtils.isEmpty(lastClearString) || getDate().getTime()-Long.parseLong(lastClearString) > CLEAR_INTERVAL);
    }

    // *** In App messages ***
    public void clearInAppMessageCache() {
        // With None nothing is pruned and LAST_CLEAR_TIME is not updated, so every init checks
        // again.
        long now = getDate().getTime();
        if (itemLifeSpan != SMClearCache.None) {
            boolean hasChanged = false;

            long maxAge = 0;
            // The Week product still fits in an int, but Month and Quarter need the long literal:
            // 30 * 24 * 3600 * 1000 is 2,592,000,000, beyond the int range.
            switch (itemLifeSpan) {
                case Day:
                    maxAge = 24 * 3600 * 1000;
                    break;
                case Week:
                    maxAge = 7 * 24 * 3600 * 1000;
                    break;
                case Month:
                    maxAge = 30L * 24 * 3600 * 1000;
                    break;
                case Quarter:
                    maxAge = 90L * 24 * 3600 * 1000;
                    break;
            }
            // Example with Week: now 1,000,000,000,000 gives a limit of 999,395,200,000, and
            // messages received before it are removed.
            long dateLimit = now - maxAge;

            // We remove messages which are too old
            Iterator<Map.Entry<String, InternalInAppMessage>> iterator = inAppMessagesCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, InternalInAppMessage> entry = iterator.next();
                if (entry.getValue().receptionDate < dateLimit) {
                    iterator.remove();
                    hasChanged = true;
                }
            }

            // The clear time is saved even when nothing was removed, which starts the one-day wait
            // again.
            StorageManager sm = getStorageManager();

            // We overwrite our saved confirmed messages if we removed old entries
            if (hasChanged) {
                try {
                    sm.writeInPrivateFile(IN_APP_MESSAGES_CACHE, inAppMessagesCache);
                } catch (Exception e) {
                    SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
                }
            }

            // We save the time of the last clear
            sm.write(LAST_CLEAR_TIME, String.valueOf(now));
        }
    }

    public void addToInAppMessageCache(InternalInAppMessage message) {
        // With None the message is neither stored nor written. Otherwise it is stamped with the
        // current time, replaces any entry with the same id, and the whole map is rewritten to
        // disk.
        if (itemLifeSpan != SMClearCache.None) {
            // We add the reception date
            message.receptionDate = getDate().getTime();

            // We add the entry
            inAppMessagesCache.put(message.id, message);

            // We write the content of the message cache
            try {
                getStorageManager().writeInPrivateFile(IN_APP_MESSAGES_CACHE, inAppMessagesCache);
            } catch (Exception e) {
                SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
            }
        }
    }

    public void addToInAppMessageCache(ArrayList<InternalInAppMessage> messages) {
        if (itemLifeSpan != SMClearCache.None) {
            // All messages in the batch share one timestamp, and the map is written once after the
            // loop, not once per message.
            long date = getDate().getTime();
            for (InternalInAppMessage message : messages) {
                // We add the reception date
                message.receptionDate = date;

                // We add the entry
                inAppMessagesCache.put(message.id, message);
            }

            // We write the content of the message cache
            try {
                getStorageManager().writeInPrivateFile(IN_APP_MESSAGES_CACHE, inAppMessagesCache);
            } catch (Exception e) {
                SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
            }
        }
    }

    public InternalInAppMessage getFromInAppMessageCache(String id) {
        // Returns null for an unknown id or for a message already pruned.
        return inAppMessagesCache.get(id);
    }

    // *** In App content ***
    public void addToInAppContentCache(ArrayList<SMInAppContent> contents) {
        // A null list is ignored. Items are appended without checks, so adding the same item twice
        // keeps both copies.
        if (contents != null) {
            // We add each content to the list of the corresponding section
            for (SMInAppContent content : contents) {
                if (!inAppContentCache.containsKey(content.category))
                    inAppContentCache.put(content.category, new ArrayList<SMInAppContent>());

                inAppContentCache.get(content.category).add(content);
            }

            // We sort the sections and their content so the newest elements come first
            Iterator it = inAppContentCache.entrySet().iterator();
            // Every category is sorted again, not just those touched, by creation from newest to
            // oldest. Equal creation values compare as 0, and since Collections.sort is stable
            // they keep their insertion order.
            while (it.hasNext()) {
                HashMap.Entry pair = (HashMap.Entry) it.next();
                Collections.sort((ArrayList<SMInAppContent>) pair.getValue(), new Comparator<SMInAppContent>() {
                    @Override
                    public int compare(SMInAppContent o1, SMInAppContent o2) {
                        if (o1.creation > o2.creation)
                            return -1;
                        else if (o1.creation == o2.creation)
                            return 0;
                        else
                            return 1;
                    }
                });
            }
        }
    }

    public ArrayList<SMInAppContent> getInAppContents(String category) {
        // A known category returns the live cached list; an unknown one gets a new empty list that
        // is not stored.
        if (inAppContentCache.containsKey(category))
            return inAppContentCache.get(category);
        else
            return new ArrayList<>();
    }

    HashMap<String, Bitmap> getDownloadedImages() {
        // Collects the image of every content item that has one, keyed by content id; a later item
        // with the same id overwrites an earlier one.
        HashMap<String, Bitmap> images = new HashMap<>();
        Iterator<Map.Entry<String, ArrayList<SMInAppContent>>> itSection = inAppContentCache.entrySet().iterator();
        // For each section
        while (itSection.hasNext()) {
            ArrayList<SMInAppContent> section = itSection.next().getValue();
            // For each element of the section
            for(SMInAppContent content : section) {
                if (content.image != null)
                    images.put(content.id, content.image);
            }
        }
        return images;
    }

    public void clearInAppContentCache() {
        // Replaces the map in memory only; the file keeps its data until saveInAppContentCache
        // runs.
        inAppContentCache = new HashMap<>();
    }

    void saveInAppContentCache() {
        try {
            getStorageManager().writeInPrivateFile(IN_APP_CONTENT_CACHE, inAppContentCache);
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    // *** Logged events ***
    void addToEventsCache(SMEvent event) {
        // Each change to the events rewrites the whole list to disk at once.
        eventsCache.add(event);
        saveEventsCache();
    }

    ArrayList<SMEvent> getEventsCache() {
        return eventsCache;
    }

    void removeFromEventsCache(SMEvent event) {
        // Removal uses the event's equals, and only the first match is removed.
        eventsCache.remove(event);
        saveEventsCache();
    }

    void clearEventsCache() {
        eventsCache = new ArrayList<>();
        saveEventsCache();
    }

    void saveEventsCache() {
        try {
            getStorageManager().writeInPrivateFile(EVENTS_CACHE, eventsCache);
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    // *** Latest notification ***
    void setLatestNotification(NotificationMessage notification) {
        // The in-memory value is set before the write, so it stays current even if writing fails.
        latestNotification = notification;
        try {
            getStorageManager().writeInPrivateFile(NOTIFICATIONS_CACHE, latestNotification);
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    NotificationMessage getLatestNotification() {
        return latestNotification;
    }
}
