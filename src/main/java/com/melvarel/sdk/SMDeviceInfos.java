package com.melvarel.sdk;

/**
 * Device infos set by the app; a change triggers a setInfo.
 */
public class SMDeviceInfos {
    public String ExternalId;
}
