/*
 * Shows the first URL-type in-app content item for a category in a web view with JavaScript on.
 * The factory asks for a single item, and the view loads that item's body as the URL and reports
 * an opened event. A refresh loads the URL of the new first item.
 */
package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

public class SMInAppContentUrlFragment extends SMInAppContentFragment
{
    WebChromeClient getWebChromeClient()
    {
        return new WebChromeClient();
    }

    /**
     * Gets a Fragment with a webview displaying the given Url.
     *
     * @param category The type of Url content to fetch.
     * @return An SMInAppContentUrlFragment containing the Url to display
     */
    public static SMInAppContentUrlFragment newInstance(String category)
    {
        // Returned as null when category is null or initialisation throws, so callers have to
        // check it.
        SMInAppContentUrlFragment fragment = null;

        try
        {
            if(category == null)
            {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
            }
            else
            {
                fragment = new SMInAppContentUrlFragment();
                initialiseFragment(fragment, SMContentType.Url, category, 1);
            }
        }
        catch(Exception e)
        {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }

        return fragment;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container)
    {
        View content = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

        SMInAppContent c = contents.get(0);
        SMWebView urlSMWebView = (SMWebView) content.findViewById(R.id.sm_inappcontent_web_view);
        urlSMWebView.setWebChromeClient(getWebChromeClient());
        WebSettings webSettings = urlSMWebView.getSettings();
        // Refreshes reuse this web view, so JavaScript stays enabled for every URL it later loads.
        webSettings.setJavaScriptEnabled(true);
        urlSMWebView.loadUrl(c.body.toString());

        sendOpenEvent(c);

        return content;
    }

    @Override
    void executeRefresh(View fragmentView)
    {
        SMWebView urlSMWebView = (SMWebView)fragmentView.findViewById(R.id.sm_inappcontent_web_view);
        // The chrome client and settings from getInitialisedView stay in place; only the loaded
        // URL changes.
        urlSMWebView.loadUrl(contents.get(0).body.toString());
        sendOpenEvent(contents.get(0));
    }
}
