/*
 * Pairs an in-app message id with its title and serializes both after a version number; equality
 * and hashing use only the id.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMInAppMessage implements Externalizable
{
    static final long serialVersionUID = 3L;
    /**
     * Written first; readExternal reads it but then reads the same two fields whatever the stored
     * value.
     */
    double smVersion = 1.3;

    public String id;
    public String title;

    public SMInAppMessage()
    {
    }

    public SMInAppMessage(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof lets a subclass instance equal this class when the ids match.
        if (o != null && o instanceof SMInAppMessage)
        {
            SMInAppMessage sm = (SMInAppMessage)o;
            return id.equals(sm.id);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        double readSMVersion = (Double)in.readObject();
        id = (String)in.readObject();
        title = (String)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(smVersion);
        out.writeObject(id);
        out.writeObject(title);
    }
}
