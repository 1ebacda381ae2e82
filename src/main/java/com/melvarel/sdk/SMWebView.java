/*
 * A WebView that can show one image, centred and scaled down to fit, by wrapping the image URL in
 * a small HTML page and loading that page as data. init turns on zoom gestures without on-screen
 * controls, blocks file access and makes the background transparent.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

class SMWebView extends WebView {

    public SMWebView(Context context) {
        super(context);
    }

    public SMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SMWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds a page whose body is one div holding one img. The styles cap the image at 100% of the
     * view in both directions and centre it.
     */
    String getImageHtml(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append("<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' />\n");
        sb.append("<style>\n");
        sb.append("*{padding:0px;margin:0px}\n ");
        sb.append("html,body{width:100%;height:100%}\n ");

        // Before Lollipop, centring uses a full-height inline-block pseudo element with
        // vertical-align. Later versions place the image at 50%/50% and shift it back by half its
        // own size with transform.
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.LOLLIPOP) {
            sb.append("div{width: 100%;height: 100%;text-align:center}\n ");
            sb.append("div:before{content: '';display: inline-block;height: 100%;vertical-align: middle;}\n ");
            sb.append("img{max-width: 100%; max-height: 100%; vertical-align:middle}\n");
        }
        else{
            sb.append("div{width: 100%;height: 100%; position:relative;}\n ");
            sb.append("img{max-width: 100%; max-height: 100%; position:absolute; display:inline-block; top:50%; left:50%; transform:translate(-50%,-50%)}\n");
        }

        sb.append("</style>\n");
        sb.append("</head>\n");
        sb.append("<body>\n");
        sb.append("<div>\n");
        // escape the url so it cannot break out of the attribute
        sb.append("<img src='").append(url != null ? TextUtils.htmlEncode(url) : null).append("'/>\n");
        sb.append("</div>\n");
        sb.append("</body>\n");
        sb.append("</html>");

        return sb.toString();
    }

    public void init() {

        WebSettings webSettings = getSettings();

        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);

        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollbarFadingEnabled(true);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void loadImage(String url) {
        // Loads the generated page instead of url itself, so the image arrives only through the
        // page's src attribute.
        super.loadData(getImageHtml(url), "text/html; charset=UTF-8", "UTF-8");
    }

}
