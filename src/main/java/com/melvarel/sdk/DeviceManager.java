/*
 * Starts system activities from the given Context for dialing, texting, email, web pages, pkpass
 * passes and other apps, and reports the device locale and ANDROID_ID. Each intent-based method
 * builds a fresh Intent through getIntent and starts it only when isThereAnActivityForThisIntent
 * finds a handler, so nothing happens when no app can handle it. Some actions fall back to others:
 * openPassbook to openBrowser, openApp to openStore, and openStore to the Play Store web page
 * through openBrowser.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

class DeviceManager {

    private final Context context;

    /**
     * Every intent except the ones in openApp and openStore comes from here, so a subclass can
     * substitute its own instance.
     */
    Intent getIntent() {
        return new Intent();
    }

    public DeviceManager(Context context) {
        this.context = context;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the ones an
     * implicit startActivity can resolve.
     */
    boolean isThereAnActivityForThisIntent(Intent intent) {
        List<ResolveInfo> list = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    void executePhoneCall(String phoneNumber) {
        Intent intent = getIntent();
        intent.setAction(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in. The user still places the
        // call.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        if (isThereAnActivityForThisIntent(intent))
            context.startActivity(intent);
    }

    void openSMS(String phoneNumber) {
        Intent intent = getIntent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + phoneNumber));
        if (isThereAnActivityForThisIntent(intent))
            context.startActivity(intent);
    }

    void openEmail(String email) {
        Intent intent = getIntent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        // This is the only method here that adds FLAG_ACTIVITY_NEW_TASK, which lets startActivity
        // run from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isThereAnActivityForThisIntent(intent))
            context.startActivity(intent);
    }

    void openBrowser(String url) {
        Intent intent = getIntent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (isThereAnActivityForThisIntent(intent))
            context.startActivity(intent);
    }

    void openPassbook(String url) {
        Intent intent = getIntent();
        intent.setAction(Intent.ACTION_VIEW);
        // When no app handles the pkpass MIME type, the same URL is opened as a plain web page
        // instead.
        intent.setDataAndType(Uri.parse(url), "application/vnd-com.apple.pkpass");
        if (isThereAnActivityForThisIntent(intent))
            context.startActivity(intent);
        else
            openBrowser(url);
    }

    void openApp(String appIds) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity. In that case the store page for that id is opened.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appIds);
        if (intent != null)
            context.startActivity(intent);
        else
            openStore(appIds);
    }

    void openStore(String appIds) {
        try {
            // There is no resolve check here. When no market app exists, startActivity throws and
            // the catch opens the Play Store web page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + appIds)));
        } catch (Exception ex) {
            openBrowser("http://play.google.com/store/apps/details?id=" + appIds);
        }
    }

    String getLocal() {
        // Below Android N the single deprecated locale field is used. From N on, the first entry
        // of the locale list is used. Both produce strings such as "en_US".
        return getAndroidVersion() < Build.VERSION_CODES.N ? context.getResources().getConfiguration().locale.toString() : getLocaleForNougatAndOver();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private String getLocaleForNougatAndOver() {
        //This method will only be executed for android >= N
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getGuid() {
        // ANDROID_ID is a 64-bit value shown as hex. From Android O it is scoped to the app's
        // signing key and user.
        return  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
