/*
 * Holds the options an app sets to configure the SDK, each a public field with its default written
 * inline.
 */
package com.melvarel.sdk;

public class SMSettings {

    public String WebServiceUrl;
    public String ClientId;
    public String PrivateKey;
    public SMClearCache ClearCacheIntervalValue = SMClearCache.Auto;
    /**
     * Null leaves the refresh type unset.
     */
    public SMInAppRefreshType InAppMessageRefreshType = null;
    public SMInAppRefreshType InAppContentRefreshType = null;

    public boolean ConfigureGeolocation = false;

    public SMRemoteMessageDisplayType RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;

    @Deprecated
    public String GoogleApplicationId;
    @Deprecated
    public SMThemeCategories Theme = SMThemeCategories.DeviceDefault;

}
