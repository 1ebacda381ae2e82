/*
 * Base for user events carrying an email address on top of SMEvent's options and callback; the
 * subclasses choose the action. Its stream section is a version followed by the email.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventUser extends SMEvent {
    static final long serialVersionUID = 1l;
    double smVersion = 1.3;

    public String Email;

    public SMEventUser() {
        super();
    }

    public SMEventUser(String email, Hashtable<String, String> options, SMCallback callback) {
        super(options, callback);
        Email = email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventUser that = (SMEventUser) o;

        // Two events with null emails are equal here as long as the parent fields match.
        return Email != null ? Email.equals(that.Email) : that.Email == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (Email != null ? Email.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        // stored version is read but not used
        ((Double) in.readObject()).doubleValue();
        // Read in the same order writeExternal writes it: the ignored version, then the email.
        Email = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(Email);
    }
}
