/*
 * Displays a message body full screen in a WebView. The Image type is wrapped in an HTML page, the
 * Html type is loaded as markup, and any other type is loaded as a URL with JavaScript on. For the
 * Url type, the menu also shows back and forward items whose icons follow the web history. The web
 * view is created once in createContent, which runs from initView. It survives configuration
 * changes by being detached from the old container and added to the newly inflated layout. Its
 * history is saved to and restored from the instance-state bundle.
 */
package com.melvarel.sdk;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class SMViewActivity extends MainActivity {

    /**
     * Created once and then reused, so page state outlives configuration changes.
     */
    SMWebView webView;
    RelativeLayout container;

    SMWebView getWebView(){ return new SMWebView(this);}
    RelativeLayout.LayoutParams getLayoutParams(){
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }
    WebChromeClient getWebChromeClient(){ return new WebChromeClient();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class inflates menu_view. The navigation group is then made visible only for
        // Url messages.
        boolean created = superOnCreateOptionsMenu(menu);
        if (message != null && message.type == SMMessageType.Url)
            menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);

        return created;
    }

    public boolean superOnCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.sm_action_navigation_back) {
            navigateBack();
        } else if (id == R.id.sm_action_navigation_forward) {
            navigateForward();
        } else
            executeButtonAction(id);

        return superOnOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The web view must leave the old container first, because adding a view that still has a
        // parent throws.
        if (webView != null)
            container.removeView(webView);

        superOnConfigurationChanged(newConfig);
        // Re-inflating and calling initView rebuilds the screen. createContent then reuses
        // webView, so the page is not loaded again.
        setContentView(R.layout.activity_view);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        superOnSaveInstanceState(outState);

        // Web history is stored in the same bundle, after the base state.
        if (webView != null)
            webView.saveState(outState);
    }

    void superOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        superOnRestoreInstanceState(savedInstanceState);

        if (webView != null)
            webView.restoreState(savedInstanceState);
    }

    void superOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    void initView(){
        superInitView();
        createContent();
    }

    void superInitView(){
        super.initView();
    }

    /**
     * Creates and loads the web view only on the first call. Every call adds it to the current
     * container, so it must not have a parent at that point.
     */
    void createContent() {
        container = (RelativeLayout) findViewById(R.id.sm_view_container);

        if (webView == null) {
            RelativeLayout.LayoutParams layoutParams = getLayoutParams();
            webView = getWebView();
            webView.setLayoutParams(layoutParams);

            if (message != null) {
                if (message.type == SMMessageType.Image)
                    webView.loadImage(message.body.toString());
                else if (message.type == SMMessageType.Html)
                    webView.loadDataWithBaseURL(null, message.body.toString(), "text/html; charset=UTF-8", "UTF-8", null);
                else {
                    // Each resource loaded refreshes the back and forward icons to match the web
                    // view's history.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onLoadResource(WebView view, String url) {
                            enableNavigationIcons();
                        }
                    });
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(getWebChromeClient());
                    webView.loadUrl(message.body.toString());
                }
            }
        }

        container.addView(webView);
    }

    void navigateBack(){
        if (webView != null)
            webView.goBack();
    }

    void navigateForward(){
        if (webView != null)
            webView.goForward();
    }

    void enableNavigationIcons(){
        if (webView != null) {
            enableNavigationIcon(R.id.sm_action_navigation_back, webView.canGoBack());
            enableNavigationIcon(R.id.sm_action_navigation_forward, webView.canGoForward());
        }
    }

    /**
     * Enables an item and tints it primaryTextColor when canGo is true, or disables it and tints
     * it disabledColor otherwise. Nothing happens while actionBarMenu is null, before the options
     * menu exists.
     */
    void enableNavigationIcon(int id, boolean canGo){
        int color = (canGo)? primaryTextColor: disabledColor;
        if (actionBarMenu != null) {
            MenuItem buttonItem = actionBarMenu.findItem(id);
            buttonItem.setEnabled(canGo);
            Drawable icon = buttonItem.getIcon();
            icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }
}
