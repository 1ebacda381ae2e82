/*
 * Event reporting that a push arrived; the constructor with arguments sets action PushReceived.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

class SMEventPushReceived extends SMEventAction {
    static final long serialVersionUID = 1l;

    public SMEventPushReceived() {
        super();
    }

    public SMEventPushReceived(String messageID, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(messageID, type, data);
        Action = SMEventActionEnum.PushReceived;
    }
}
