/*
 * Fetches in-app contents from the web service when the refresh schedule allows, replaces the
 * cached set with the response, and serves filtered lists from that cache. fetchNewContent records
 * the request time before calling the server. On success, storeNewContent stores that time as the
 * last fetch, parses the JSON array, reuses or downloads images, swaps the cache contents and
 * broadcasts per-category counts. getUsableContent and markAsSeen read and update the same cached
 * objects through CacheManager, and markAsSeen saves the cache when it changes something.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

class InAppContentManager extends InAppManager {

    /**
     * Every download task comes from here, so a subclass can supply its own.
     */
    DownloadAsyncTask getDownloadAsyncTask(AfterDownload afterDownload) {
        return new DownloadAsyncTask(afterDownload);
    }

    public InAppContentManager() {
        super("SMInAppContent");
    }

    void fetchNewContent(final Context context) {
        final long timeOfLastFetch = isItTimeToGetNewData(context, SMManager.IN_APP_CONTENT_REFRESH_TYPE);
        // The time is taken before the request and becomes the stored last fetch. getContent gets
        // no date, so each fetch asks for the full set, and timeOfLastFetch only decides whether
        // to fetch at all.
        final long now = getDate().getTime();
        if (timeOfLastFetch != FETCH_NOT_NEEDED) {
            SMCallback smCallback = new SMCallback() {
                @Override
                public void onSuccess(String res) {
                    SMLog.i("SM_SDK", context.getString(R.string.sm_content_retrieved_from_server));
                    storeNewContent(context, res, now);
                }

                @Override
                public void onError(int errorCode, Exception ex) {
                    SMLog.d("SM_SDK", context.getString(R.string.sm_error_getting_content_from_server));
                }
            };

            getWebServiceManager(context).getContent(smCallback);
        }
        else
            SMLog.d("SM_SDK", "In-App contents: no fetch needed");
    }

    /**
     * Returns matches in cache order. A maxCount of -1 means no limit, and 0 returns an empty
     * list.
     */
    ArrayList<SMInAppContent> getUsableContent(String category, SMContentType type, int maxCount) {
        ArrayList<SMInAppContent> inAppContentArrayList = getSMManager().getCacheManager().getInAppContents(category);

        ArrayList<SMInAppContent> results = new ArrayList<>();
        long currentTime = getDate().getTime();
        int nbElem = inAppContentArrayList.size();

        // The loop stops as soon as maxCount results are collected. For example, with maxCount 2
        // and five matching entries, only the first two are returned.
        for(int i = 0; ((maxCount == -1) || (results.size() < maxCount)) && i < nbElem; i++) {
            SMInAppContent inAppContent = inAppContentArrayList.get(i);
            // An expiration of 0 means the content never expires. Otherwise it must still be later
            // than the current time in milliseconds.
            if (inAppContent.type.equals(type) &&
                    ((inAppContent.expiration == 0) || inAppContent.expiration > currentTime)) {

                // UntilReplaced contents are always returned. Other contents are returned until
                // seen, and they stay available during the session in which they were first seen.
                if ((inAppContent.displayMode == SMInAppContent.DisplayMode.UntilReplaced ||
                        !inAppContent.seen || inAppContent.firstSeenInCurrentSession))
                    results.add(inAppContentArrayList.get(i));
            }
        }

        return results;
    }

    /**
     * Only the first call for a content changes its flags and saves the cache. Later calls do
     * nothing.
     */
    void markAsSeen(SMInAppContent inAppContent) {
        if (!inAppContent.seen) {
            inAppContent.seen = true;
            inAppContent.firstSeenInCurrentSession = true;
            getSMManager().getCacheManager().saveInAppContentCache();
        }
    }

    void storeNewContent(final Context context, String res, long now) {
        // The fetch time is stored before the empty check and before parsing, so an empty or
        // unparsable response still delays the next fetch by a full refresh period.
        setLastFetch(context, now);

        if (TextUtils.isEmpty(res))
            return;

        ArrayList<SMInAppContent> receivedInAppContents = new ArrayList<>();
        CacheManager cacheManager = getSMManager().getCacheManager();
        HashMap<String, Integer> mapped = new HashMap<>();
        // Images from earlier downloads, keyed by content id, so an unchanged image is reused
        // rather than fetched again.
        HashMap<String, Bitmap> downloadedImages = cacheManager.getDownloadedImages();
        int length, i;

        try {
            JSONArray contentsJSONArray = new JSONArray(res);

            for(i = 0, length = contentsJSONArray.length(); i < length; i++) {
                SMInAppContent inAppContent = new SMInAppContent(contentsJSONArray.get(i).toString());

                receivedInAppContents.add(inAppContent);

                // Counts contents per category for the broadcast. For example, categories A, A, B
                // give {A=2, B=1}.
                if (!mapped.containsKey(inAppContent.category))
                    mapped.put(inAppContent.category, 1);
                else
                    mapped.put(inAppContent.category, mapped.get(inAppContent.category) + 1);

                // A download runs asynchronously and sets the image on this object later, so the
                // content may be cached and broadcast before its image arrives.
                if (inAppContent.type.equals(SMContentType.Image) && inAppContent.toBeDownloaded) {
                    if (downloadedImages.containsKey(inAppContent.id))
                        inAppContent.image = downloadedImages.get(inAppContent.id);
                    else
                        downloadImage(inAppContent);
                }
            }

            // Pending downloads are not affected by this clear, because they write straight into
            // their content objects.
            downloadedImages.clear();

            // Cleared only once the whole response is parsed. If parsing fails, the cached
            // contents stay and nothing is broadcast.
            cacheManager.clearInAppContentCache();
            cacheManager.addToInAppContentCache(receivedInAppContents);

            cacheManager.saveInAppContentCache();

            sendBroadcast(context, "SMReceivedInAppContent", "SMDataInAppContents", mapped);
        } catch (Exception ex) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_parsing_content), ex);
        }
    }

    /**
     * Downloads from the content's body, used as the image address. A null bitmap is ignored. On
     * success the image is attached and the cache is saved again so the image is kept.
     */
    void downloadImage(final SMInAppContent inAppContent) {
        DownloadAsyncTask downloadAsyncTask = getDownloadAsyncTask(new AfterDownload() {
            @Override
            public void onAfterDownload(Bitmap bitmap) {
                if (bitmap != null) {
                    inAppContent.image = bitmap;
                    getSMManager().getCacheManager().saveInAppContentCache();
                }
            }
        });

        downloadAsyncTask.execute(inAppContent.body.toString());
    }
}
