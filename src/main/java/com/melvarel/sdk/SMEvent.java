/*
 * A timestamped event that carries an action, string data and a callback. It serializes itself
 * through Externalizable in a versioned layout.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class SMEvent implements Externalizable {
   static final long serialVersionUID = 1L;

   /**
    * Written first in writeExternal, so readExternal can tell which fields the stream holds.
    */
   double smVersion = 1.43;
   int tryCount = 1;
   SMEventActionEnum Action = SMEventActionEnum.UserCustomEvent;
   public Hashtable<String, String> Data;
   public SMCallback Callback;
   long Time;

   public SMEvent() {
      Time = getCalendar().getTimeInMillis();
   }

   Calendar getCalendar() {
      return new GregorianCalendar();
   }

   public SMEvent(Hashtable<String, String> data, SMCallback callback) {
      Data = data;
      Callback = callback;
      Time = getCalendar().getTimeInMillis();
   }

   protected SMEventActionEnum getAction() {
      return Action;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SMEvent smEvent = (SMEvent) o;

      // Equality and hashCode use only Time, Action and Data. tryCount and Callback are ignored.
      if (Time != smEvent.Time) return false;
      if (Action != smEvent.Action) return false;
      return Data != null ? Data.equals(smEvent.Data) : smEvent.Data == null;

   }

   @Override
   public int hashCode() {
      // Folds the 64-bit time into an int by XOR-ing its high and low halves.
      int result = (int) (Time ^ (Time >>> 32));
      result = 31 * result + Action.hashCode();
      result = 31 * result + (Data != null ? Data.hashCode() : 0);
      return result;
   }

   //Custom serialisation
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      double savedVersion = (double) input.readObject();
      Action = (SMEventActionEnum) input.readObject();
      Data = (Hashtable<String, String>) input.readObject();
      Time = (long) input.readObject();
      // Streams written with a version below 1.43 have no tryCount, so it keeps its default of 1.
      if (savedVersion >= 1.43) {
         tryCount = (int) input.readObject();
      }
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeObject(smVersion);
      output.writeObject(Action);
      output.writeObject(Data);
      output.writeObject(Time);
      output.writeObject(tryCount);
   }
}
