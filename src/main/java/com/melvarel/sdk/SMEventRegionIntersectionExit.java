/*
 * Records leaving a region together with the time spent in it, storing that time after the region
 * transition data as a version followed by a raw long.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class SMEventRegionIntersectionExit extends SMEventRegionTransition {
    static final long serialVersionUID = 1l;
    double smVersion = 1.5;

    long timeSpent;

    public SMEventRegionIntersectionExit() {
        super();
    }

    public SMEventRegionIntersectionExit(String regionID, long timeSpent) {
        super(regionID);
        this.timeSpent = timeSpent;
        Action = SMEventActionEnum.RegionIntersectionExit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventRegionIntersectionExit that = (SMEventRegionIntersectionExit) o;

        return timeSpent == that.timeSpent;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit time into 32 bits, e.g. 2^32 + 1 XOR 1 gives 2^32, whose low 32 bits
        // are 0.
        result = 31 * result + (int) (timeSpent ^ (timeSpent >>> 32));
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        // stored version is read but not used
        ((Double) in.readObject()).doubleValue();
        // timeSpent is stored with writeLong rather than as an object, so it must be read with
        // readLong right after the version.
        timeSpent = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeLong(timeSpent);
    }
}
