package com.melvarel.sdk;

/**
 * The action of an event, sent to the platform by name.
 */
public enum SMEventActionEnum {
    UserCustomEvent,
    ClickButton,
    MediaEvent,
    PushOpened,
    PushReceived,
    UserLogin,
    UserLogout,
    UserRegistration,
    UserUnregistration,
    SetInfo,
    InAppOptOut,
    Cancel
}
