/*
 * Event that reports opting out of in-app messages.
 */
package com.melvarel.sdk;

class SMEventInAppOptOut extends SMEvent {
    static final long serialVersionUID = 1l;

    public SMEventInAppOptOut() {
        super();
        Action = SMEventActionEnum.InAppOptOut;
    }
}
