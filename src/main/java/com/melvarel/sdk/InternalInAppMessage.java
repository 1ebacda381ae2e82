/*
 * Builds an in-app message from a JSON string whose fields sit under an "sm" object, and writes
 * and reads it through Java externalization. init fills title, body, id, type, data and buttons,
 * using Gson for the nested JSON values. Any failure is logged, and the fields not yet reached
 * keep their defaults. readExternal must read values in the same order that writeExternal writes
 * them.
 */
package com.melvarel.sdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

class InternalInAppMessage extends BaseMessage implements Externalizable {
    static final long serialVersionUID = 1;
    /**
     * The float literal 1.5f widens exactly to 1.5. It is written first by writeExternal and
     * skipped on read.
     */
    double smVersion = 1.5f;

    SMMessageType type;

    SMNotificationButton[] buttons = null;

    /**
     * Not set by the JSON constructor, so it is 0 unless restored by readExternal.
     */
    long receptionDate = 0;

    /**
     * Externalizable needs a public no-argument constructor so that deserialization can create the
     * object before calling readExternal.
     */
    public InternalInAppMessage() {

    }

    InternalInAppMessage(String sm) {
        init(sm);
        // Set after init whatever the parse outcome, so even a failed parse is tagged as an in-app
        // message.
        logicalType = LogicalType.inAppMessage;
    }

    private void init(String sm) {
        JSONObject smJSon;
        Gson gson = new Gson();

        try {
            // Fields are filled in order inside one try. For example, a missing "sm" leaves every
            // field unset, and a malformed map body leaves id, type, data and buttons unset.
            smJSon = new JSONObject(sm).getJSONObject("sm");

            if (!smJSon.isNull("title"))
                this.title = smJSon.getString("title");

            if (!smJSon.isNull("body")) {

                this.body = smJSon.getString("body");

                // For a map message, a non-empty body is a JSON array parsed into SMMapMarker objects.
                // Otherwise body stays the raw string, which is why body is not typed as String.
                if (!smJSon.getString("body").isEmpty()
                        && (!smJSon.isNull("type")
                        && smJSon.getInt("type") == SMMessageType.Map.getValue())) {
                    this.body = gson.fromJson(smJSon.getString("body"), SMMapMarker[].class);
                }

            }

            if (!smJSon.isNull("id"))
                this.id = smJSon.getString("id");

            if (!smJSon.isNull("type"))
                this.type = SMMessageType.fromInteger(smJSon.getInt("type"));

            if (!smJSon.isNull("data")) {
                String dataTable = smJSon.getString("data");
                // "data" holds a JSON object as a string, read into string pairs. An empty string
                // leaves data unset.
                if (!TextUtils.isEmpty(dataTable))
                    this.data = gson.fromJson(dataTable, new TypeToken<Hashtable<String, String>>() {
                    }.getType());
            }

            if (!smJSon.isNull("btn")) {
                String rawButtons = smJSon.getString("btn");

                if (!TextUtils.isEmpty(rawButtons))
                    this.buttons = gson.fromJson(rawButtons, SMNotificationButton[].class);
            }
        } catch (Exception ex) {
            SMLog.e("SM_SDK", ex.getMessage(), ex);
        }
    }

    @Override
    public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
        // The stored version is read but not kept
        ((Double)ois.readObject()).doubleValue();
        this.title = (String)ois.readObject();
        this.body = ois.readObject();
        this.id = (String)ois.readObject();
        this.type = (SMMessageType)ois.readObject();
        // The Long cast matches receptionDate, which writeExternal autoboxes. A null here would
        // fail on unboxing.
        this.receptionDate = (Long)ois.readObject();
        this.buttons = (SMNotificationButton[])ois.readObject();
        this.data = (Hashtable<String, String>)ois.readObject();
        this.logicalType = (LogicalType)ois.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        // Primitives are autoboxed to Double and Long, which is what the casts in readExternal
        // expect. The order of these writes is the format.
        oos.writeObject(smVersion);
        oos.writeObject(title);
        oos.writeObject(body);
        oos.writeObject(id);
        oos.writeObject(type);
        oos.writeObject(receptionDate);
        oos.writeObject(buttons);
        oos.writeObject(data);
        oos.writeObject(logicalType);
    }
}
