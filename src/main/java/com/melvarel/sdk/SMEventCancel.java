package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * The answer screen was left without answering; the button label is always "Response".
 */
class SMEventCancel extends SMEventButtonClick {
    static final long serialVersionUID = 1l;

    public SMEventCancel() {
        super();
    }

    public SMEventCancel(String btnId, String messageID, BaseMessage.LogicalType type, Hashtable<String, String> options, Hashtable<String, String> btnData) {
        super(btnId, "Response", messageID, type, options, btnData);
        Action = SMEventActionEnum.Cancel;
    }
}
