/*
 * Records that a pushed message or an in-app content item was opened, optionally with the mode in
 * which the content was shown. The constructor taking a display mode fixes the type to
 * inAppContent. Its stream section holds a version and then the display mode, and readExternal
 * uses that version to handle older sections.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventPushOpened extends SMEventAction {
    static final long serialVersionUID = 1l;
    private double smVersion = 1.4;

    SMInAppContent.DisplayMode displayMode;

    public SMEventPushOpened() {
        super();
    }

    public SMEventPushOpened(String messageID, BaseMessage.LogicalType type, Hashtable<String, String> options) {
        super(messageID, type, options);
        Action = SMEventActionEnum.PushOpened;

    }

    public SMEventPushOpened(String messageID, Hashtable<String, String> options, SMInAppContent.DisplayMode displayMode) {
        super(messageID, BaseMessage.LogicalType.inAppContent, options);
        Action = SMEventActionEnum.PushOpened;
        this.displayMode = displayMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventPushOpened that = (SMEventPushOpened) o;

        return displayMode == that.displayMode;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (displayMode != null ? displayMode.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        try {
            double savedSMVersion = (Double) in.readObject();
            // A section written at version 1.3 has no display mode, so displayMode stays null; at
            // 1.4 or later it is read.
            if (savedSMVersion >= 1.4) {
                //in version 1.3 we didn't save the displayMode, hence it may be null
                displayMode = (SMInAppContent.DisplayMode) in.readObject();
            }
        } catch (Exception e) {
            // Any failure while reading this section is only logged, leaving displayMode null
            // instead of failing the whole read.
            SMLog.d("SM_SDK", "Deserialization of 1.3 event in 1.4");
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(displayMode);

    }
}
