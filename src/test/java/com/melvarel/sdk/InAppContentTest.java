/*
 * Checks in-app contents: sets parsed from JSON by storeNewContent and queried through
 * getInAppContents by category, type and maximum count, along with the events they send and the
 * fragments that show them. content() builds one entry, and store() wraps entries into the JSON
 * array that replaces the stored set. The tests cover fetching after registration and again when
 * an activity starts, and the filters for type, expiry, seen state and count. They also cover the
 * once-only opened event, image download and keeping the image across a new process, and the
 * image, HTML and URL fragments with their refresh rules.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InAppContentTest extends PlatformTest {
    /**
     * extra is inserted raw after display-mode, so it must begin with a comma. For example,
     * content("a", 1, "home", 1, 0, 0, "") gives {"sm": {"id": "a", "type": 1, "category": "home",
     * "title": "T a", "creation": 1, "expiration": 0, "display-mode": 0}}. In these tests type 1
     * is queried as Html, 2 as Url and 3 as Image.
     */
    static String content(String id, int type, String category, long creation, long expiration, int displayMode, String extra) {
        return "{\"sm\": {\"id\": \"" + id + "\", \"type\": " + type + ", \"category\": \"" + category + "\", \"title\": \"T " + id
                + "\", \"creation\": " + creation + ", \"expiration\": " + expiration + ", \"display-mode\": " + displayMode + extra + "}}";
    }

    private void store(String... contents) {
        // With no arguments the array is "[]", which the image test uses to empty the stored set.
        manager.getInAppContentManager().storeNewContent(app, "[" + String.join(",", contents) + "]", 0);
    }

    @Test
    public void contentsAreFetchedAfterTheFirstSetInfoAndWhenTheAppComesBack() {
        final List<HashMap<String, Integer>> counts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries a map from category name to the number of contents
                // received in it.
                counts.add((HashMap<String, Integer>) intent.getSerializableExtra(SMManager.BROADCAST_DATA_IN_APP_CONTENTS));
            }
        }, new IntentFilter(SMManager.BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS));
        SMSettings settings = settings();
        settings.InAppContentRefreshType = SMInAppRefreshType.Hourly;

        startRegistered(settings);
        waitFor(() -> counts.size() == 1);
        assertEquals(Integer.valueOf(1), counts.get(0).get("home"));
        // Compares the id through the title prefix; the first home HTML content must be
        // "iac-offer".
        assertEquals("T iac-offer", "T " + manager.getInAppContents("home", SMContentType.Html, -1).get(0).getId());

        // Overwriting the stored last-fetch value with "1" is what lets the next activity start
        // trigger a second fetch, which the wait below expects.
        manager.getStorageManager().write("SMInAppContentLastFetch", "1");
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> counts.size() == 2);
        // The maximum of 1 caps the result at a single program Url content.
        assertEquals(1, manager.getInAppContents("program", SMContentType.Url, 1).size());
    }

    @Test
    public void usableContentKeepsTypeExpirySeenAndCountRules() {
        long now = System.currentTimeMillis();
        manager.setApplication(app);
        // Creation times fall down the list, "expired" ran out one millisecond ago, and display
        // mode 0 versus 1 is what separates "seen-once" from "seen-kept".
        store(content("new", 1, "home", now, 0, 0, ""),
                content("expired", 1, "home", now - 5, now - 1, 1, ""),
                content("seen-once", 1, "home", now - 10, 0, 0, ""),
                content("seen-kept", 1, "home", now - 20, 0, 1, ""),
                content("url", 2, "home", now - 30, 0, 1, ""));
        List<SMInAppContent> all = manager.getInAppContents("home", SMContentType.Html, -1);
        // Marks two of the HTML results as seen. Afterwards "seen-once" (mode 0) no longer
        // appears, while "seen-kept" (mode 1) still does.
        all.get(1).seen = true;
        all.get(2).seen = true;

        // Results come newest first, with "new" before "seen-kept", and "expired" is left out.
        assertEquals(Arrays.asList("new", "seen-kept"), ids(manager.getInAppContents("home", SMContentType.Html, -1)));
        // A maximum of 1 keeps only the newest usable entry.
        assertEquals(Arrays.asList("new"), ids(manager.getInAppContents("home", SMContentType.Html, 1)));
        // "url" is the only type 2 entry, so the type filter returns it alone.
        assertEquals(Arrays.asList("url"), ids(manager.getInAppContents("home", SMContentType.Url, -1)));
        assertTrue(manager.getInAppContents("other", SMContentType.Html, -1).isEmpty());

        // A response that fails to parse partway leaves the cached contents as they were.
        store(content("other", 2, "home", now, 0, 1, ""), "{}");
        // "other" would be a second Url content, so its absence shows that nothing from the failed
        // batch was kept.
        assertEquals(Arrays.asList("url"), ids(manager.getInAppContents("home", SMContentType.Url, -1)));
    }

    private static List<String> ids(List<SMInAppContent> contents) {
        List<String> ids = new ArrayList<>();
        for (SMInAppContent content : contents)
            ids.add(content.getId());
        return ids;
    }

    @Test
    public void aContentSeenSendsItsOpenedEventOnceAndItsLinkRuns() {
        startRegistered(settings());
        // The content has display mode 0 and one link with action 6.
        store(content("offer", 1, "home", 1, 0, 0, ", \"lnks\": [{\"id\": \"book\", \"label\": \"Book\", \"value\": \"https://example.org/book\", \"action\": 6}]"));
        SMInAppContent offer = manager.getInAppContents("home", SMContentType.Html, -1).get(0);

        manager.setInAppContentAsSeen(offer);
        // The second call must not send another opened event.
        manager.setInAppContentAsSeen(offer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.executeLinkAction(activity, offer.getLinks()[0], offer);

        waitFor(() -> events("PushOpened").size() == 1 && events("ClickButton").size() == 1);
        // The counts are read again after settle(), so a late duplicate event would fail the test.
        settle();
        assertEquals(1, events("PushOpened").size());
        // Display mode 0 is reported to the platform as "OnlyOnce".
        assertEquals("OnlyOnce", events("PushOpened").get(0).get("displayMode").getAsString());
        // With action 6, the link's value ends up as the id in a market details URL.
        assertEquals("market://details?id=https://example.org/book", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void imagesAreDownloadedAndShownByTheImageFragment() {
        startRegistered(settings());
        // A PNG from the project's own resources, addressed as a file URI, is the image to be
        // downloaded.
        String image = new File("src/main/res/drawable/sm_ic_play.png").toURI().toString();
        // With "download": 1 the image is fetched into the content, which the wait below depends
        // on; the single link uses action 7 with value "app.event".
        store(content("banner", 3, "top", 1, 0, 1, ", \"download\": 1, \"body\": \"" + image + "\", \"lnks\": [{\"id\": \"go\", \"label\": \"Go\", \"value\": \"app.event\", \"action\": 7}]"));
        final SMInAppContent banner = manager.getInAppContents("top", SMContentType.Image, 1).get(0);
        // The image arrives later than the store call, so the test waits until getImage() returns
        // it.
        waitFor(() -> banner.getImage() != null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SMInAppContentImageFragment fragment = SMInAppContentImageFragment.newInstance("top");
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ImageView imageView = fragment.getView().findViewById(R.id.sm_inappcontent_image_view);
        assertEquals(View.VISIBLE, imageView.getVisibility());

        // A lone ACTION_UP at (0, 0) counts as a tap on the image, and it must send both a
        // ClickButton event and a PushOpened event.
        imageView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> events("ClickButton").size() == 1 && events("PushOpened").size() == 1);

        // A new image replaces the stored bitmap; then, with nothing left, a tap does nothing.
        store(content("poster", 3, "top", 2, 0, 1, ", \"body\": \"" + image + "\""));
        fragment.refresh();
        // The poster has no "download" flag, so it is shown in the web view and the image view is
        // hidden.
        assertEquals(View.GONE, imageView.getVisibility());
        SMWebView webView = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        assertEquals(View.VISIBLE, webView.getVisibility());
        store();
        fragment.refresh();
        // No assertion follows; the test only needs this tap on an emptied fragment to complete
        // without an exception.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aDownloadedImageIsKeptForTheNextProcess() throws Exception {
        startRegistered(settings());
        String image = new File("src/main/res/drawable/sm_ic_play.png").toURI().toString();
        store(content("banner", 3, "top", 1, 0, 1, ", \"download\": 1, \"body\": \"" + image + "\""));
        waitFor(() -> manager.getInAppContents("top", SMContentType.Image, 1).get(0).getImage() != null);

        // The image is still there after a new process and setApplication, so it was kept beyond
        // the old process's objects.
        newProcess();
        manager.setApplication(app);
        assertNotNull(manager.getInAppContents("top", SMContentType.Image, 1).get(0).getImage());
    }

    @Test
    public void theHtmlFragmentShowsCardsFullScreenAndRefreshesOnlyOnAChange() {
        startRegistered(settings());
        String links = ", \"body\": \"<b>Hello</b>\", \"lnks\": [{\"id\": \"a\", \"label\": \"A\", \"value\": \"x\", \"action\": 0}, {\"id\": \"b\", \"label\": \"B\", \"value\": \"y\", \"action\": 0}]";
        store(content("card", 1, "home", 1, 0, 1, links));
        // A null category, a count of 0 or a count of -2 each make newInstance return null.
        assertNull(SMInAppContentHtmlFragment.newInstance(null));
        assertNull(SMInAppContentHtmlFragment.newInstance("home", 0));
        assertNull(SMInAppContentHtmlFragment.newInstance("home", -2));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SMInAppContentHtmlFragment fragment = SMInAppContentHtmlFragment.newInstance("home");
        // The fragment is shown as a dialog, and in that mode its close button must be visible.
        fragment.show(activity.getFragmentManager(), "contents");
        activity.getFragmentManager().executePendingTransactions();
        // Cards are bound after the fragment is added, so the test waits until the list holds its
        // one card.
        waitFor(() -> ((RecyclerView) fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view)).getChildCount() == 1);

        View card = ((RecyclerView) fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view)).getChildAt(0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.sm_close_button).getVisibility());
        assertEquals("T card", ((TextView) card.findViewById(R.id.sm_iac_html_title)).getText().toString());
        // The second link's label "B" goes on the second button.
        assertEquals("B", ((Button) card.findViewById(R.id.sm_iac_html_second_button)).getText().toString());
        waitFor(() -> events("PushOpened").size() == 1);

        List<SMInAppContent> shown = fragment.contents;
        fragment.refresh();
        // A refresh over an unchanged stored set keeps the same list object instead of rebuilding
        // it.
        assertSame(shown, fragment.contents);
        // Adding "newer" changes the set, so this refresh swaps in a list of two contents.
        store(content("card", 1, "home", 1, 0, 1, links), content("newer", 1, "home", 2, 0, 1, ", \"body\": \"Plain\", \"lnks\": []"));
        fragment.refresh();
        assertEquals(2, fragment.getContentCount());

        // The RecyclerView hands the card's holder on to the card without links.
        RecyclerView recycler = fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view);
        IACHtmlLayoutAdapter adapter = (IACHtmlLayoutAdapter) recycler.getAdapter();
        IACHtmlLayoutAdapter.IACHtmlViewHolder holder = (IACHtmlLayoutAdapter.IACHtmlViewHolder) recycler.getChildViewHolder(card);
        // Picks the position of "newer" whichever way the two contents are ordered, so the old
        // card's holder is bound to a content with an empty link list.
        adapter.onBindViewHolder(holder, fragment.contents.get(0).getId().equals("newer") ? 0 : 1);
        // With no links, both buttons are hidden.
        assertEquals(View.GONE, holder.firstButton.getVisibility());
        assertEquals(View.GONE, holder.secondButton.getVisibility());
    }

    @Test
    public void theUrlFragmentLoadsItsPage() {
        manager.setApplication(app);
        store(content("page", 2, "web", 1, 0, 1, ", \"body\": \"https://example.org/page\""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SMInAppContentUrlFragment fragment = SMInAppContentUrlFragment.newInstance("web");
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        SMWebView webView = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        // The page loaded is the content's body URL.
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        // A second fragment for the same category is still created.
        assertNotNull(SMInAppContentUrlFragment.newInstance("web"));
    }
}
