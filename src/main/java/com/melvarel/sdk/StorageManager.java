/*
 * Keeps SDK data on the device in two ways. String values go by key into a private
 * SharedPreferences file named MelvarelSDK. Whole objects are serialized with Java object streams
 * into private app files. read returns an empty string for a missing key, and readFromPrivateFile
 * returns null when the file does not exist.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

class StorageManager {
    private final Context context;

    ObjectOutput getObjectOutput(FileOutputStream fos) throws Exception {
        return new ObjectOutputStream(fos);
    }

    ObjectInput getObjectInput(FileInputStream fis) throws Exception {
        return new ObjectInputStream(fis);
    }

    public StorageManager(Context context){
        this.context = context;
    }

    SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE);
    }

    public void write(String key, String value){
        SharedPreferences prefs = getSharedPreferences();

        SMLog.d("SM_SDK", "Saving "+ key+": "+value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time write returns.
        editor.commit();
    }

    public String read(String key){
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(key, "");
    }

    /**
     * obj must be Serializable, or writeObject throws. Any existing file of that name is replaced,
     * and both streams are closed even when writing fails.
     */
    public void writeInPrivateFile(String filename, Object obj) throws Exception {
        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        ObjectOutput out = getObjectOutput(fos);
        try {
            out.writeObject(obj);
        } finally {
            out.close();
            fos.close();
        }
    }

    public Object readFromPrivateFile(String filename) throws Exception{
        Object obj = null;
        FileInputStream fis;

        File file = context.getFileStreamPath(filename);
        // Checking that the file exists turns a missing file into a null result instead of an
        // exception. An unreadable or incompatible file still throws from readObject.
        if (file != null && file.exists()) {
            fis = context.openFileInput(filename);
            ObjectInput in = getObjectInput(fis);
            try {
                obj = in.readObject();
            } finally {
                in.close();
                fis.close();
            }
        }
        return obj;
    }
}
