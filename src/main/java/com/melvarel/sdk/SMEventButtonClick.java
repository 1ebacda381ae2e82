/*
 * Records that a user clicked a button in a message, adding the button's id, label and extra data
 * to the message details held by SMEventAction. The full constructor sets the action to
 * ClickButton, while the no-argument one leaves the fields empty for readExternal to fill.
 * Equality and hashing extend the parent's with the three button fields, each compared
 * null-safely.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventButtonClick extends SMEventAction {
    static final long serialVersionUID = 1l;
    /**
     * Written after the parent's data to tag this class's part of the stream; readExternal reads
     * it back but ignores the value.
     */
    double smVersion = 1.3;

    public String BtnID;
    public String BtnLabel;
    public Hashtable<String, String> BtnData;

    public SMEventButtonClick() {
        super();
    }

    public SMEventButtonClick(String btnId, String btnLabel, String messageID, BaseMessage.LogicalType type, Hashtable<String, String> options, Hashtable<String, String> btnData) {
        super(messageID, type, options);
        Action = SMEventActionEnum.ClickButton;
        BtnID = btnId;
        BtnLabel = btnLabel;
        BtnData = btnData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventButtonClick that = (SMEventButtonClick) o;

        if (BtnID != null ? !BtnID.equals(that.BtnID) : that.BtnID != null) return false;
        if (BtnLabel != null ? !BtnLabel.equals(that.BtnLabel) : that.BtnLabel != null)
            return false;
        return BtnData != null ? BtnData.equals(that.BtnData) : that.BtnData == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (BtnID != null ? BtnID.hashCode() : 0);
        result = 31 * result + (BtnLabel != null ? BtnLabel.hashCode() : 0);
        result = 31 * result + (BtnData != null ? BtnData.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: parent fields, version, id, label,
        // data; changing one side alone would misread every later field.
        super.readExternal(in);
        // stored version is read but not used
        ((Double) in.readObject()).doubleValue();
        BtnID = (String) in.readObject();
        BtnLabel = (String) in.readObject();
        BtnData = (Hashtable<String, String>) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(BtnID);
        out.writeObject(BtnLabel);
        out.writeObject(BtnData);
    }
}
