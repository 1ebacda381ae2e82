package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Sends the device infos. The first one registers the device and gets its id back; the infos
 * themselves are read from the storage when the request is made.
 */
class SMEventSetInfo extends SMEvent {
    static final long serialVersionUID = 1l;
    double smVersion = 1.3;

    boolean firstSetInfo = false;

    public SMEventSetInfo() {
        super();
        Action = SMEventActionEnum.SetInfo;
    }

    public SMEventSetInfo(SMCallback callback, boolean firstSetInfo) {
        super(null, callback);
        Action = SMEventActionEnum.SetInfo;
        this.firstSetInfo = firstSetInfo;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && firstSetInfo == ((SMEventSetInfo) o).firstSetInfo;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (firstSetInfo ? 1 : 0);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        // stored version is read but not used
        ((Double) in.readObject()).doubleValue();
        firstSetInfo = (Boolean) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(firstSetInfo);
    }
}
