/*
 * Base event tied to one message. It adds the message id and logical type to equality, to hashing
 * and to the Externalizable stream.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Event about a message, carrying its id and logical type after the parent's serialized fields;
 * the message data is the event's Data.
 */
class SMEventAction extends SMEvent {
    /**
     * serialVersionUID is declared explicitly so that the stream stays readable as the class
     * changes.
     */
    static final long serialVersionUID = 1l;
    /**
     * Written into the stream after the parent's fields, and left out of the JSON sent to the
     * platform by WebServiceManager's exclusion rule.
     */
    double smVersion = 1.3;

    public String MessageID;
    public BaseMessage.LogicalType LogicalType;

    public SMEventAction() {
        super();
    }

    public SMEventAction(String messageID, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        // The message data becomes the event's data, and no callback is set.
        super(data, null);
        MessageID = messageID;
        LogicalType = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent's fields must also match, so two events with the same id and type but
        // different data are not equal.
        if (!super.equals(o)) return false;

        SMEventAction that = (SMEventAction) o;

        // A null MessageID equals only another null one.
        if (MessageID != null ? !MessageID.equals(that.MessageID) : that.MessageID != null) return false;
        return LogicalType == that.LogicalType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same fields as equals, with null counting as 0, so that equal events hash
        // alike.
        result = 31 * result + (MessageID != null ? MessageID.hashCode() : 0);
        result = 31 * result + (LogicalType != null ? LogicalType.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // The read order must mirror writeExternal: the parent's fields first, then the version,
        // MessageID and LogicalType.
        super.readExternal(in);
        // stored version is read but not used
        ((Double) in.readObject()).doubleValue();
        // A stream written with a different order or version would fail here with a
        // ClassCastException.
        MessageID = (String) in.readObject();
        LogicalType = (BaseMessage.LogicalType) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(MessageID);
        out.writeObject(LogicalType);
    }
}
